/*
 * Static wrappers over android.util.Log that tag every message PrimoLog and pass it through
 * String.format first when arguments are given.
 */
package com.cynelia.primo;

import android.util.Log;

/** ログ出力用のStaticクラス */
public class PLog {

	private static final String PRIMO_TAG = "PrimoLog";

	// 引数が2つ以上の場合はformat整形, 1つの場合は整形を行わず表示(Stringのみ)
	private static String getFormatString(String format, Object... args) {
		// With no varargs the text is logged as is, so a '%' in a plain message is never parsed;
		// with arguments, String.format throws if the format does not match them.
		if (args.length >= 1) {
			format = String.format(format, args);
		}

		return format;
	}

	public static void i(String format, Object... args) {
		Log.i(PRIMO_TAG, getFormatString(format, args));
	}

	public static void w(String format, Object... args) {

		Log.w(PRIMO_TAG, getFormatString(format, args));
	}

	public static void e(String format, Object... args) {
		Log.e(PRIMO_TAG, getFormatString(format, args));
	}

	public static void v(String format, Object... args) {
		Log.v(PRIMO_TAG, getFormatString(format, args));
	}

	public static void d(String format, Object... args) {
		Log.d(PRIMO_TAG, getFormatString(format, args));
	}
}
