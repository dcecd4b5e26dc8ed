package com.fenlerel.msdict.activation;

import android.content.Context;

/**
 * Whether this is a partner device, one that carries a licence with it. Nothing here says which
 * devices those are, so no device is one: the answer is always false.
 */
public class DeviceCheck {
	public static boolean isSupported(Context context) {
		return false;
	}
}
