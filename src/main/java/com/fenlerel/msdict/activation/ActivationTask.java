/*
 * Runs a license-key activation on a background ActivationThread while a cancellable progress
 * dialog is shown, then reports the outcome on the UI thread. startActivation builds the thread
 * from the key and the TrialManager device and code values, shows the dialog, and only then starts
 * the thread. The nested callback dismisses the dialog, clears the shared checkTask and
 * progressDialog fields, and either stores the key and upgrades or shows an error dialog whose
 * dismissal reports failure to the host. onError shows an error but does not notify the host.
 */
package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DialogHelper;
import com.fenlerel.msdict.viewer.R;

/**
 * {@link ActivationTask} is a class that encapsulates
 * the task of activating with the entered code
 *
 */
public class ActivationTask { 
	/**
	 * Listener interface for notifying the activity that activation has finished
	 */
	public interface ActivationHost {
		/**
		 * Called when activation has been finished
		 * @param success Whether we have been a success
		 */
		public void onActivationFinished(boolean success);

		/**
		 * @return the Activity on which the task is performed.
		 */
		public Activity getActivity2();
	}
	
	/**
	 * Supplies the activity once in the constructor and receives the final success or failure
	 * flag; the activity it returns is used for every dialog and runOnUiThread call.
	 */
	ActivationHost host = null;
	String licenseKey = null;
	Activity activity = null;
	TrialManager licenseTable = null;
	/**
	 * Shared between the cancel listener and the callback runnables, all on the UI thread;
	 * non-null only while a check is in progress.
	 */
	ActivationThread checkTask = null;
	ProgressDialog progressDialog = null;

	/**
     * Class for receiving the result from the activation thread
     */
    class ActivationCallback implements ActivationListener {

        @Override
        public void onResult(final int result) {
            // onResult is called from the activation thread, so all dialog and host work is posted
            // to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                    checkTask = null;
                    boolean showError = false;
                    String message = "";
                    String title = activity.getResources().getString(R.string.error_title);

                    // Result 0 is success and 2, 4 and 5 have their own messages; any other value,
                    // such as 1 or 3, falls to the default "no valid license" message.
                    switch (result) {
                        case 0:
                            // store keys and update
                            licenseTable.setLicenseKey(licenseKey);
                            licenseTable.upgrade();
                            host.onActivationFinished(true);
                            break;
                        case 2:
                            showError = true;
                            message = activity.getResources().getString(R.string.reg_no_more_license);
                            break;
                        case 4:
                            showError = true;
                            message = activity.getResources().getString(R.string.reg_not_valid_device);
                            break;
                        case 5:
                            showError = true;
                            message = activity.getResources().getString(R.string.reg_not_valid_product);
                            break;
                        default:
                            showError = true;
                            message = activity.getResources().getString(R.string.reg_no_valid_license);
                            break;
                    }

                    if (showError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setNeutralButton(android.R.string.ok, null);
                        AlertDialog dialog = builder.create();
                        // Failure is reported only once the user closes the error dialog, so the
                        // host does not move on while the message is still on screen.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                host.onActivationFinished(false);
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }

        @Override
        public void onError(Throwable t) {
            final Throwable error = t;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    progressDialog = null;
                    checkTask = null;
                    // Distinguishes a missing connection from other failures; when online, the raw
                    // exception message is shown instead.
                    if (!AppUtils.isOnline(activity)) {
                        DialogHelper.showNetworkUnavailableDialog(activity);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getResources().getString(R.string.error_title));
                        builder.setMessage(error.getMessage());
                        builder.setNeutralButton(android.R.string.ok, null);
                        builder.show();
                    }
                }
            });
        }
    }
    
    /**
     * @param host Activation host to get the activity from
     */
    public ActivationTask(ActivationHost host) {
		this.host = host;
		this.activity = this.host.getActivity2();
		// TrialManager is a process-wide instance, so keys and device ids read and written here
		// are shared with the rest of the app.
		this.licenseTable = TrialManager.getInstance();
	}

    /**
     * Starts the activation process.
     * @param key Key to register with
     */
    public void startActivation(String key) {
    	this.licenseKey = key;
    	
    	// The thread is created before the progress dialog so the cancel listener can reach it
    	// through checkTask; it is started last, at the end of this method.
    	checkTask = new ActivationThread(activity, new ActivationCallback(), licenseKey, 
    			licenseTable.getPendingDeviceId(), licenseTable.getEffectiveDeviceId(), 
    			licenseTable.getPrimaryCode(), licenseTable.getSecondaryCode(), false);
		 
		// Indeterminate and cancellable; back or an outside tap runs the listener below instead of
		// waiting for the result.
		progressDialog = ProgressDialog.show(
				 activity,
				 activity.getResources().getString(R.string.activation_title),
				 activity.getResources().getString(R.string.activation_check_message),
				 true,
				 true,
				 new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface arg0) {
                         // The guard skips cancelling when no check is held; on cancel, both
                         // fields are cleared.
                         if (checkTask != null) {
                             checkTask.cancel();
                             checkTask = null;
                             progressDialog = null;
                         }
                     }
                 });
		 
		 checkTask.start();
    }
}
