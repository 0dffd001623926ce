/*
 * Static helpers: a time in milliseconds formatted with a pattern in the default locale, lenient
 * integer parsing, and opening an app's store page.
 */
package com.evlevan.bitbrick.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String getDateString(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * 숫자가 아니면 0 을 반환
	 */
	public static int integerParse(String text) {
		try {
			// Trimming lets " 42 " give 42, while null, "4.2" or a value past the int range all
			// end in the catch and give 0.
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static void moveMarket(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
