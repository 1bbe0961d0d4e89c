/*
 * Copies raw resources into a private app directory on first request and returns their absolute
 * paths. Each copied file is remembered by name in mLocalFiles, so later calls reuse it while the
 * file still exists. initDirAndFiles resolves the directory and empties that map, and build calls
 * it again if the directory has vanished. On finalization every remembered file is deleted, then
 * the directory.
 */
package com.cynelia.primo;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PathBuilder {

	private Context mContext;
	private File mLocalDir;
	private String mDirname;
	private HashMap<String, File> mLocalFiles;

	public PathBuilder(Context appContext, String dirname) {
		mContext = appContext;
		mDirname = dirname;
		mLocalFiles = new HashMap<String, File>();
		initDirAndFiles();
	}

	// dirのディレクトリパスを取得し, Localファイルリストをリセット
	public void initDirAndFiles(){
		mLocalFiles.clear();
		mLocalDir = mContext.getDir(mDirname, Context.MODE_PRIVATE);
	}

	// ファイル名と, リソースIDから, ディレクトリに存在しなければ作成, 存在すればパスを返すメソッド
	public String build(String filename, int raw_id) throws IOException {

		if (!mLocalDir.exists()) {
			// ディレクトリ再取得時はLocalファイルリストもリセットするようにする
			initDirAndFiles();
		}

		// キャッシュ済みでも, ファイルが実際に存在するかをチェックする
		if (mLocalFiles.containsKey(filename)) {
			PLog.i("contains");
			// A cached name whose file is gone falls through to the copy below and is written
			// again from the resource.
			File cached = new File(mLocalFiles.get(filename).getAbsolutePath());
			if (cached.exists()) {
				return cached.getAbsolutePath();
			}
		}

		InputStream is;

		try {
			File f = new File(mLocalDir, filename);
			mLocalFiles.put(filename, f);

			is = mContext.getResources().openRawResource(raw_id);
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buffer = new byte[4096];
			int length;

			while ((length = is.read(buffer)) != -1) {
				fos.write(buffer, 0, length);
			}

			is.close();
			fos.close();

			return f.getAbsolutePath();

		} catch (IOException e) {
			// A copy that failed partway is not kept, so the next call copies again.
			mLocalFiles.remove(filename);
			throw e;
		}
	}

	// Finalize. Fileリスト, ディレクトリの削除を行う
	@Override
	protected void finalize() throws Throwable {
		try {
			super.finalize();
		} finally {
			destruction();
		}

	}

	// 破棄処理. ファイルとディレクトリを消す
	private void destruction() {

		for (Map.Entry<String, File> e : mLocalFiles.entrySet()) {
			e.getValue().delete();
		}
		// The directory goes last because File.delete removes a directory only when it is empty.
		mLocalDir.delete();
	}
}
