package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.fenlerel.debug.Assert;
import com.fenlerel.dict.index.IndexException;
import com.fenlerel.msdict.dictionary.CorruptBlockException;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.io.IOException;

public class ErrorDialogs {

	/**
	 * Clearing the flag on dismiss lets the next error dialog appear.
	 */
	static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogShowing = false;
		}
	};

	/**
	 * Only one error dialog at a time; requests made while one is showing are dropped.
	 */
	static boolean dialogShowing;

	/**
	 *  The method translate error codes from IndexException into value that
	 *  can be used as string resource ID
	 *  
	 * @param errorCode code of the error (should be one of 
	 *                  IndexException errors cases)
	 * @return the ID for string resource that has text representing given error,
	 *         or 0 if the error code is not known
	 */
	static int getErrorMessageRes(int errorCode) {
		// Codes 1 through 8 all map to the same message. Any other code fails Assert.check and
		// yields 0, which is not a valid string resource id.
		switch (errorCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			return R.string.msg_audio_error;
		}

		Assert.check(false);
		return 0;
	}

	/**
	 * Constructs a text message from the exception
	 * 
	 * @param exc
	 *            the exception to get detailed message for
	 * @return detailed string message for the exception
	 */
	public static String getErrorMessage(Context context, IndexException exc) {
		return context.getString(getErrorMessageRes(exc.getCode()));
	}

	public static void showMessage(Context context, String message,
			DialogInterface.OnClickListener clickListener) {
		showMessageWithTitle(context,
				context.getString(R.string.error_title), message, clickListener);
	}

	public static void showMessageWithTitle(Context context, String title,
											String message, DialogInterface.OnClickListener clickListener) {
		if (context == null || dialogShowing) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message);
		builder.setTitle(title);
		if (clickListener != null) {
			builder.setPositiveButton(R.string.btn_retry, clickListener);
			builder.setNegativeButton(android.R.string.cancel, null);
		} else {
			builder.setPositiveButton(android.R.string.ok, null);
		}

		AlertDialog dlg = builder.create();
		dlg.setOnDismissListener(dismissListener);

		// The flag is set only after show() succeeds, so a failed show does not block later
		// dialogs.
		try {
			dlg.show();
			dialogShowing = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Tells that the operation needs a signed-in account. */
	public static void showLoginRequired(Context context, DialogInterface.OnClickListener clickListener) {
		showMessageWithTitle(context, context.getString(R.string.login_required_title),
				context.getString(R.string.login_required_message), clickListener);
	}

	public static void showException(final Context context, final Throwable excp) {
		showExceptionWithListener(context, excp, null);
	}

	public static void showExceptionWithListener(Context context, Throwable excp,
											final DialogInterface.OnClickListener clickListener) {
		if (context == null)
			return; // no context -> nothing to do

		// Checks run from most specific to least: IndexException, CorruptBlockException,
		// IOException, then the generic message.
		if (IndexException.class.isInstance(excp)) {
			IndexException iExcp = (IndexException) excp;
			showMessage(context, getErrorMessage(context, iExcp), clickListener);

			return;
		}

		if (CorruptBlockException.class.isInstance(excp)) {
			// here the DB has probably changed and we need
			// a more specific message
			if (context != null) {
				// The cache is cleared before the message is shown.
				DictionaryManager.clearCache(context);
				showMessage(
						context,
						context.getString(R.string.message_dictionary_changed),
						clickListener);
			}

			return;
		}

		if (IOException.class.isInstance(excp)) {
			// For I/O errors, a missing network or storage gets its own dialog and ends here.
			// Otherwise the generic message path follows.
			if (ensureNetworkAndStorage(context, clickListener))
				return;
		}

		String message = excp.getMessage();
		if (message == null)
			message = excp.toString();

		// Messages mentioning "index" are not shown; an empty message is still shown.
		if (TextUtils.isEmpty(message) || !message.contains("index"))
			showMessage(context, message, clickListener);
	}

	public static boolean ensureNetworkAndStorage(Context context, DialogInterface.OnClickListener clickListener) {
		// Returns true only when it has shown a dialog.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean networkAvailable = netInfo != null &&
				netInfo.getState() == NetworkInfo.State.CONNECTED;
		if (!networkAvailable) {
			showMessageWithTitle(context,
					context.getString(R.string.msg_network_unavailable_title),
					context.getString(R.string.msg_network_unavailable), clickListener);
			return true;
		}

		// Storage is checked only when the engine status is 0. The shared state is tested first so
		// it gets its own message rather than the not-mounted one.
		if (DictionaryManager.getInstance(context).isInAppCacheDir(
				context) == 0) {
			// first check if shared
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_SHARED)) {
				showMessageWithTitle(context,
						context.getString(R.string.title_sdcard_not_available),
						context.getString(R.string.msg_sdcard_shared), clickListener);
				return true;
			}

			// and, if not shared, check if mounted
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				showMessageWithTitle(context,
						context.getString(R.string.title_sdcard_not_available),
						context.getString(R.string.msg_sdcard_not_mounted), clickListener);
				return true;
			}
		}

		return false;
	}
}
