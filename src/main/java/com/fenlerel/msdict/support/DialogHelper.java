/*
 * Static helpers that build dialogs: a network-unavailable notice and a download-size warning. The
 * warning starts or stops DownloadService with action-string intents. A separate check decides
 * whether downloads are allowed, from registration or subscription.
 */
package com.fenlerel.msdict.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.SettingsFragment;

public class DialogHelper {
    /**
     * Pops up a dialog that notifies the user that the network is unavailable.
     */
    public static void showNetworkUnavailableDialog(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(R.string.msg_network_unavailable_title));
        alert.setMessage(context.getString(R.string.msg_network_unavailable));
        // The only button, with a null listener, just dismisses the dialog.
        alert.setNegativeButton(android.R.string.cancel, null);
        alert.create().show();
    }

    public static void showDownloadWarningDialog(final Context context, final Fragment fragment, long fExpectedDownloadSize) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.message_download_warning_title);

        String message = context.getString(R.string.message_download_warning_text);
        // Converts bytes to MiB as a double, so the message resource must take one floating-point
        // argument. Example: 5,242,880 bytes gives 5.0.
        alert.setMessage(String.format(message, fExpectedDownloadSize / (1024.0 * 1024.0)));
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK sends the RESUME action to DownloadService. When the fragment is a
                // SettingsFragment, its download preference is also disabled.
                Intent intent = new Intent("com.fenlerel.msdict.RESUME", null, context, DownloadService.class);
                context.startService(intent);
                final boolean b = fragment instanceof SettingsFragment;
                if (b) {
                    ((SettingsFragment) fragment).disableDownloadPref();
                }
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel sends the STOP action, so the service is always told one way or the
                // other.
                Intent intent = new Intent("com.fenlerel.msdict.STOP", null, context, DownloadService.class);
                context.startService(intent);
            }
        });
        // Back press cannot dismiss the dialog, which forces a choice between resuming and
        // stopping.
        alert.setCancelable(false);
        alert.create().show();
    }

    public static boolean isDownloadAvailable(Context context) {
        boolean isRegistered = MSDictApp.isRegistered(context);
        boolean isSubscribed = MSDictApp.isSubscribedUser(context);

        // Either registration or subscription alone is enough.
        return isRegistered || isSubscribed;
    }
}
