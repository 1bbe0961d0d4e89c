/*
 * Calls orik.a with an app ID after the superclass onCreate has run.
 */
package com.cynelia.primo;

import ipdj.ote.pgk.orik;

/** 起動時にライブラリをアプリIDで初期化するApplicationクラス */
public class MyApp extends orik {
	@Override
	public void onCreate() {
		super.onCreate();
		orik.a("YOUR_APP_ID");
	}
}
