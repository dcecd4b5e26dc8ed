package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Whether this device carries the app as part of its system image, as partner devices do; only
 * there can a licence come with the device.
 */
public class DeviceCheck {
	public static boolean isSupported(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
