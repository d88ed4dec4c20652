/*
 * Reads the device's ANDROID_ID from secure settings through the context's content resolver.
 */
package com.valrovo.reader.gui.logic;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIdProvider {

	/** The device's ANDROID_ID. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
