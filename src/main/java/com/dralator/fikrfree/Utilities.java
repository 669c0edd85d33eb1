/*
 * Static and instance helpers for network state plus absolute differences. getMacAddress needs the
 * Context passed to the constructor, and isWifiOn takes a Context argument. isMobileDataOn depends
 * on MainActivity.cm having been set first.
 */
package com.dralator.fikrfree;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class Utilities {
	private Context context;

	public Utilities(Context context) {
		this.context = context;
	}

	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wInfo = wifiManager.getConnectionInfo();
		String macAddress = wInfo.getMacAddress();
		return macAddress;
	}

	/**
	 * Calls the hidden getMobileDataEnabled through reflection; any failure, including a null
	 * MainActivity.cm, lands in the catch and returns false.
	 */
	public static boolean isMobileDataOn() {
		boolean mobileDataEnabled = false; // Assume disabled

		try {
			Class<?> cmClass = Class.forName(MainActivity.cm.getClass()
					.getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(MainActivity.cm);
			System.out.println(mobileDataEnabled + "Mobile data");
		} catch (Exception e) {
			// Private API not accessible; treat mobile data as disabled
		}
		return mobileDataEnabled;
	}

	public static boolean isWifiOn(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Reports whether the Wi-Fi radio is enabled, not whether it is connected.
		return wifi.isWifiEnabled();
	}

	/**
	 * Example: getPositiveDiff(2.5f, 4f) takes the second branch and returns 4 - 2.5 = 1.5.
	 */
	public static float getPositiveDiff(float a, float b) {
		return (a > b) ? (a - b) : (b - a);
	}

	/**
	 * If the true gap exceeds Long.MAX_VALUE, as with Long.MAX_VALUE and -1, the subtraction wraps
	 * and the result is negative.
	 */
	public static long getPositiveDiff(long a, long b) {
		return (a > b) ? (a - b) : (b - a);
	}

}
