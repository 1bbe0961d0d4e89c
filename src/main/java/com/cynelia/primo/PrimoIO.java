/*
 * Static helpers around a native library. executePrimo shrinks a large bitmap before the native
 * processing call and writes the result back into the caller's bitmap, and
 * generateComparableBitmap sizes the canvas for the native comparison image. saveBitmapToLocal
 * writes a timestamped JPEG into a Primo folder on external storage and can ask the media scanner
 * to index it. readTextFile and getPolicyString load text resources.
 */
package com.cynelia.primo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Primoで行っている画像処理や保存のためのstaticクラス */
@SuppressLint("SimpleDateFormat")
public class PrimoIO {

	/** ローカルライブラリ読み込み */
	static {
		// A failed load is only logged, so the class still initializes, but any later call to one
		// of its native methods throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("Primo");
		} catch (UnsatisfiedLinkError e) {
			Log.i("error", "cannot load primo library.");
		}
	};

	// ===================== JNI用メソッド define ===========================
	// 画像処理結果取得
	private static native boolean executeChangePrikura(Bitmap prikura,
			String cascade, String track);

	// 画像比較用
	private static native boolean generateComparableImage(Bitmap before,
			Bitmap after, Bitmap origin, Bitmap executed, Bitmap dest);


	/** 画像処理実行メソッド(マルチスレッドで利用する場合は, execute処理のみを呼ぶ)<br>
	 *  画像リサイズだけはここでやっておく・・・
	 *
	 * @param src 処理対象の画像
	 * @param cascadePath 顔検出用カスケードファイルのパス
	 * @param fileTrackerPath トラッカーファイルのパス
	 * @return 画像処理実行結果, 成否を示すboolean値
	 */
	static boolean executePrimo(Bitmap src, String cascadePath, String fileTrackerPath) {

		Bitmap origin = src;
		int original_width = src.getWidth();
		int original_height = src.getHeight();

		// Aims for about 1.2 million pixels. For example, 2000x1500 = 3,000,000 gives areaRatio 0.4
		// and ratio ≈ 0.632, which yields 1264x948 ≈ 1,198,272.
		double areaRatio = 1.2e6 / (original_width * original_height);

		// 解像度リサイズ
		if (original_height * original_width > 1.2e6) {
			// The square root of the area ratio scales each side, so the area shrinks by areaRatio
			// and the aspect ratio is kept; the int casts truncate, landing just under the target.
			// Images of 1.2 million pixels or fewer skip this block and are processed in place.
			double ratio = Math.sqrt(areaRatio);

			int dstHeight = (int) (original_height * ratio);
			int dstWidth = (int) (original_width * ratio);


			// filter false scales without bilinear filtering. The result is a new Bitmap, drawn back
			// over the caller's (which must be mutable) once processed.
			src = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
		}
		boolean is_success = executeChangePrikura(src, cascadePath,	fileTrackerPath);
		// Only a resized image needs copying back; it is stretched to the original size with
		// bitmap filtering, so the caller's bitmap holds the result at the reduced detail.
		if (src != origin) {
			new Canvas(origin).drawBitmap(src, null, new Rect(0, 0, original_width, original_height), new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		return is_success;
	}

	/** 画像比較用の画像を生成する。JNIを用いてネイティブ処理を行う<br>
	 *  横長の画像は縦に, それ以外は横に並べる
	 *
	 * @param origin 背景フレーム(元画像)
	 * @param executed 前景フレーム(Primo実行後の画像)
	 * @return 生成したbitmapデータ, 失敗時はnull
	 */
	static Bitmap generateComparableBitmap(Context context, Bitmap origin, Bitmap executed) {

		Bitmap before = BitmapFactory.decodeResource(context.getResources(), R.drawable.primo_export_before);
		Bitmap after = BitmapFactory.decodeResource(context.getResources(), R.drawable.primo_export_after);

		int width, height;
		boolean is_wide = executed.getWidth() > executed.getHeight();

		// Wide 900x600: width 900, height 600*11/9.0 = 733.33, truncated to 733 and doubled to
		// 1466, giving 900x1466. Upright 600x900: width doubled to 1200, height 900*11/9.0 = 1100,
		// giving 1200x1100. A square image takes the second path.
		width = is_wide ? executed.getWidth() : executed.getWidth() * 2;
		height = (int) (executed.getHeight() * 11 / 9.0);

		height = is_wide ? height * 2 : height;

		Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		// The native call fills dest; if it returns false, dest is dropped and null is returned.
		if (!generateComparableImage(before, after, origin, executed, dest)) {
			dest = null;
		}

		return dest;
	}

	/** SDカード書き込み可能かどうか */
	private static boolean hasSdCard() {
		// MEDIA_MOUNTED means mounted with read and write access, so a read-only mount counts as
		// no card.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/** ファイル名取得 fileElement: 日付など<br>
	 *  Primoyyyy-MM-dd-HHmmss.jpg
	 */
	private static String getFileName() {

		// The name has one-second resolution, so two saves within the same second use the same
		// file and the later write replaces the earlier.
		Date date = new Date();
		// フォーマット変換する文字列の定義
		SimpleDateFormat fileElement = new SimpleDateFormat(
				"yyyy-MM-dd-HHmmss");
		// フォーマット変換
		String filename = "Primo" + fileElement.format(date) + ".jpg";
		return filename;

	}

	/** 画像をSDカードディレクトリへ保存するメソッド
	 *
	 * @param src 画像データ(Bitmap)
	 * @param isAddToGallery GalleryApp への通知
	 * @return 保存したファイル, 失敗時はnull
	 */
	static File saveBitmapToLocal(Context context, Bitmap src, boolean isAddToGallery) {

		File file = null;

		if (! hasSdCard()) {
			PLog.w("SDCardが搭載されていないよ");

		} else {
			// fileName: Primoyyyy-MM-dd-HHmmss.jpg
			try {
				File rootDir = new File(Environment.getExternalStorageDirectory()
						.toString() + "/Primo");

				// If the folder cannot be created, the FileOutputStream below throws and the catch
				// turns that into a null return.
				if (!rootDir.isDirectory()) {
					rootDir.mkdir();
				}

				String filename = getFileName();
				file = new File(rootDir, filename);
				FileOutputStream fos = new FileOutputStream(file);
				src.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				fos.flush();
				fos.close();

				if (isAddToGallery) {
					addToGallery(context, file.getAbsolutePath());
				}

				PLog.d("画像を保存しましたーー!");

			} catch (Exception e) {
				PLog.e("SDカードに書きこめなかったよ…");
				file = null;
			}

		}
		return file;
	}


	/** Galleryにファイル情報を追加する */
	private static void addToGallery(Context context, String path) {

		// スキャン完了時の通知
		MediaScannerConnection.OnScanCompletedListener completed
				= new MediaScannerConnection.OnScanCompletedListener() {

			@Override
			public void onScanCompleted(String path, Uri uri) {

				if (uri == null) {
					PLog.e("Error! ギャラリーに追加できなかったお…");
				} else {
					PLog.d("ギャラリーに追加!");
				}
			}
		};

		String[] paths = {path};
		String[] mimeTypes = {"image/jpeg"};

		MediaScannerConnection.scanFile(context, paths, mimeTypes, completed);
	}

	// =========================== I/O util ============================

	/**  テキストファイルの読み込み
	 *
	 * @param is 読み込み対象ファイルストリーム
	 * @return String Builder型で, 整形されたテキスト内容を返す
	 */
	public static StringBuilder readTextFile(InputStream is){

		BufferedReader br;
		br = new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();
		String line;

		try {
			// readLine strips line terminators, so every line, the last included, is re-terminated
			// with '\n'; an IOException ends the loop and whatever was read so far is returned.
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			br.close();
		} catch (IOException e) {
		}
		return sb;
	}

	/** policyリソースから読み込み */
	public static StringBuilder getPolicyString(Context appContext) {

			 // The stream is closed inside readTextFile once reading succeeds.
			 InputStream is = appContext.getResources().openRawResource(R.raw.policy);
			 return readTextFile(is);
	}
}
