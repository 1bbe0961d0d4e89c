/*
 * Runs the image processing for one bitmap on its own HandlerThread. runAsync resets the flags,
 * starts the thread and posts mRunnable, which copies the source into a mutable bitmap, has
 * PathBuilder put the two classifier files on disk and calls PrimoIO.executePrimo on the copy. The
 * worker reports progress through volatile flags that other threads can read.
 */
package com.cynelia.primo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;

public class PrimoProcessor {

	private Bitmap mOriginImage; // 処理前の画像, runAsyncでセット
	private Bitmap mProcessedImage; // 処理後の画像
	private PathBuilder mBuilder; // 分類器のパスを与えるようのクラス
	private volatile boolean mIsProcessed = false; // 画像処理終了
	private volatile boolean mIsProcessing = false; // 処理中チェック
	private volatile boolean mIsSuccess = false; // 画像処理成功フラグ
	private Handler mHandler; // ワーカースレッドを用いるためのハンドラ
	private HandlerThread mHandlerThread; // ワーカースレッド

	PrimoProcessor(PathBuilder builder) {
		mBuilder = builder;
	}

	// 非同期でPrimo処理を行う. runAsyncで
	public void runAsync(Bitmap src) {
		// mIsSuccess keeps the previous run's value until this run ends, so it is only meaningful
		// once isProcessed is true.
		mIsProcessed = false;
		mIsProcessing = true;
		mProcessedImage = null;
		mOriginImage = src;

		mHandlerThread =  new HandlerThread("PrimoProcessor");
		mHandlerThread.start();

		mHandler = new Handler(mHandlerThread.getLooper());
		mHandler.post(mRunnable);
	}

	public void cancel() {
		// Quitting the looper drops the posted task if it has not started yet; a task already
		// running carries on to its end.
		if (isProcessing()) {
			mHandlerThread.quit();
		}
	}

	public Bitmap getProcessedImage() {
		return mProcessedImage;
	}

	public Bitmap getOriginImage() {
		return mOriginImage;
	}

	public boolean isProcessed() {
		return mIsProcessed;
	}

	public boolean isProcessing() {
		return mIsProcessing;
	}

	public boolean isSuccess() {
		return mIsSuccess;
	}

	public void recycle() {
		if (mOriginImage != null) {
			mOriginImage.recycle();
			mOriginImage = null;
		}

		if (mProcessedImage != null) {
			mProcessedImage.recycle();
			mProcessedImage = null;
		}
	}

	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// The mutable copy is what executePrimo needs for drawing a resized result back,
				// and it leaves the source bitmap untouched.
				mProcessedImage = mOriginImage.copy(Bitmap.Config.ARGB_8888, true);
				String cascadePath = mBuilder.build("haarcascade_frontalface_default.xml", R.raw.haarcascade_frontalface_default);
				String trackerPath = mBuilder.build("face_tracker_file.yaml", R.raw.face_tracker_file);
		    	mIsSuccess = PrimoIO.executePrimo(mProcessedImage, cascadePath, trackerPath);
		    	PLog.i("done primo");
		    	// mIsProcessed is written before mIsProcessing is cleared, so a reader that sees
		    	// processing as false also sees processed as true.
		    	mIsProcessed = true;
		    	mIsProcessing = false;
			} catch (IOException e) {
			  	    	PLog.e("ERROR: cannot close files");
				// A run that can't read its files ends as done without success, so pollers stop waiting.
				mIsSuccess = false;
				mIsProcessed = true;
				mIsProcessing = false;
			}
			// Each run has its own thread, which ends with it.
			Looper.myLooper().quit();

		}
	};
}
