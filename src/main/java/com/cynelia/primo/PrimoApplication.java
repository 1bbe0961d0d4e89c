/*
 * Extends MyApp with two bitmap slots, the image before and after processing, each with its own
 * setter and getter; clearImages recycles whichever is non-null and resets both to null.
 */
package com.cynelia.primo;

import android.graphics.Bitmap;

/** ライフサイクルを管理する自作クラス
 *  Activity間の共通の変数やメソッドなどの記述
 */
public class PrimoApplication extends MyApp {

	// 画像変換後に保存する場所
	private Bitmap mOriginPrikura; // 変換前の画像
	private Bitmap mExecutedPrikura; // 変換後の画像

	@Override
	public void onCreate() {
		super.onCreate();
		PLog.d("onCreate");
	}

	@Override
	public void onTerminate() {
		PLog.d("onTerminate");
	}

	public void setOriginPrikura(Bitmap src) { mOriginPrikura = src;}
	public Bitmap getOriginPrikura(){ return mOriginPrikura; }

	public void setExecutedPrikura(Bitmap src) { mExecutedPrikura = src; }
	public Bitmap getExecutedPrikura(){ return mExecutedPrikura; }

	/**
	 * Afterwards both getters return null, and any bitmap a caller kept from them is recycled and
	 * can no longer be drawn.
	 */
	public void clearImages() {
		if (mOriginPrikura != null) {
			mOriginPrikura.recycle();
		}

		if (mExecutedPrikura != null){
			mExecutedPrikura.recycle();
		}

		mOriginPrikura = null;
		mExecutedPrikura = null;
	}
}
