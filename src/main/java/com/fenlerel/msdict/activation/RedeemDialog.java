package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.PopupManager;
import com.fenlerel.msdict.viewer.R;

/**
 * Dialog for entering a registration key.
 * @see ActivationTask
 * 
 */
public class RedeemDialog extends DialogFragment implements DialogInterface.OnCancelListener,
			DialogInterface.OnClickListener, TextWatcher {
	/**
	 * Interface for dialog callbacks.
	 */
	public interface ResultListener {
		/**
		 * Code has been accepted.
		 * @param requestId the request Id.
		 * @param code the entered code.
		 */
		public void onCodeAccepted(int requestId, String code);
		/**
		 * Code input has been cancelled.
		 * @param requestId the request Id.
		 */
		public void onCancelled(int requestId);
		/**
		 * Code input has been skipped.
		 * @param requestId the request Id.
		 */
		public void onSkipped(int requestId);
	}
	
	/**
	 * Interface for checking code validity.
	 * 
	 */
	public interface CodeValidator {
		/**
		 * Check if the code is valid.
		 * @param requestId the request Id.
		 * @param code the entered code.
		 * @return true if code is acceptable.
		 */
		public boolean isValidCode(int requestId, String code);
		
		/**
		 * @return error message to display in the case of invalid code.
		 */
		public String getErrorMessage();
	}
	
	/**
	 * Interface for Activities containing the RedeemDialog.
	 * 
	 */
	public interface CodeCheckListener {
		/**
		 * Called when the RedeemDialog has been dismissed.
		 * @param dialog the dialog instance.
		 */
		public void onRedeemDismissed(RedeemDialog dialog);
	}
	
	/**
	 * Hides the soft keyboard.
	 */
	private void hideKeyboard() {
		// Does nothing until onCreateView has looked up the entry field.
		if (input == null) return;
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
			       Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(label.getWindowToken(), 0); // the id of any widget in this 
																// view will do
	}
	
	/**
	 * Shows the keyboard
	 */
	private void showKeyboard() {
		// Called from onResume, after onCreateView has set input. The field is focused and clicked
		// so the requested keyboard attaches to it.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
			       Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, 0);
		input.requestFocus();
		input.performClick();
		input.invalidate();
	}
	
	/**
	 * @return whether the key was registered
	 */
	public boolean isRegistered() {
		return registered;
	}
	
	/**
	 * Default code validator.
	 *
	 */
	class DefaultValidator implements CodeValidator {
		@Override
		public boolean isValidCode(int requestId, String code) {
			return TrialManager.isValidKey(code);
		}
		
		@Override
		public String getErrorMessage() {
			return getString(R.string.reg_code_not_valid);
		}

	}
	
	/**
	 * Result handler class for the ResultListener.
	 *
	 */
	class ResultHandler implements ResultListener {
		@Override
		public void onCancelled(int requestId) {
			// Always hides the keyboard, but closes the dialog only when the closeOnExit argument
			// was true. Otherwise the dialog stays open for another try.
			hideKeyboard();
			if (closeOnExit) {
				// PopupManager.adsShown is reset only on this closing path.
				PopupManager.adsShown = false;
				RedeemDialog.this.dismiss();
			}
		}

		@Override
		public void onCodeAccepted(int requestId, String code) {
			hideKeyboard();
			// Set before activation starts, so isRegistered() turns true as soon as a key passes
			// the validator, whatever the activation result.
			registered = true;
			// Uses the host captured in onAttach, so this must run while the fragment is attached.
			// After onDetach, host is null.
			ActivationTask task = new ActivationTask(RedeemDialog.this.host);
			task.startActivation(code);
			dismiss();
		}

		@Override
		public void onSkipped(int requestId) {
			dismiss();
		}
	}

    private TextView label; //prompt
    private EditText input; //entry field
    
    // request code
    /**
     * The request Id that is passed to the validator. 
     */
    protected int requestId = 0;
    
    // callback to check the result
    private ResultListener resultListener = new ResultHandler();
    
    // code validator
    /**
     * Code validator.
     */
    protected CodeValidator  validator = new DefaultValidator();
	
	// show the error message via setError()?
    /**
     * Show error messages via setError() while the dialog is open?
     */
	protected boolean showErrors = false;
	
	// close when exiting
	/**
	 * Set to true when the dialog should automatically close when exiting.
	 */
	private boolean closeOnExit;

	// whether the key was set
	private boolean registered = false;
	
	private ActivationTask.ActivationHost host; // activation host

	@Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        final Activity activity = getActivity();
        // The containing Activity must implement ActivationHost. Any other Activity makes
        // attaching fail with IllegalStateException.
        if (activity instanceof ActivationTask.ActivationHost) {
            this.host = (ActivationTask.ActivationHost) activity;
        } else {
            throw new IllegalStateException("RedeemDialog requires that the containing Activity implement RegCodeChecker.OnCodeCheckListener.");
        }
    }

	@Override
	public void onDetach() {
		super.onDetach();
		
		this.host = null;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String code = s.toString();
		AlertDialog dialog = (AlertDialog) getDialog();
		// A null validator accepts every code. Error text is produced only for non-empty invalid
		// text, so an empty field disables OK without showing an error.
		boolean validCode = validator == null || validator.isValidCode(requestId, code);
		String errorMessage = (!validCode && code.length() != 0)  ?
								validator.getErrorMessage() : null;
		if (showErrors) {
			// Errors go on the about_title view, not on the entry field, and only when showErrors
			// is set.
			TextView about = dialog.findViewById(R.id.about_title);
			about.setError(errorMessage);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(validCode);
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	

	@Override
	public void onCancel(DialogInterface arg0) {
		if (resultListener != null) {
			resultListener.onCancelled(requestId);
		}
	}
	
	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		
		if (getActivity() instanceof CodeCheckListener) {
			((CodeCheckListener) getActivity()).onRedeemDismissed(this);
		}
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// OK checks the code again at click time. A code that fails here is reported through
		// onCancelled, not onCodeAccepted.
		if (arg1 == DialogInterface.BUTTON_POSITIVE) {
			String code = this.input.getText().toString();
			if (validator.isValidCode(requestId, code)) {
				resultListener.onCodeAccepted(requestId, code);
				dismiss();
			}
			else {
				resultListener.onCancelled(requestId);
			}
		}
		else if (arg1 == DialogInterface.BUTTON_NEGATIVE) {
			resultListener.onCancelled(requestId);
		}
		else if (arg1 == DialogInterface.BUTTON_NEUTRAL) {
			resultListener.onSkipped(requestId);
		}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// closeOnExit stays false unless the arguments carry that key.
		if (getArguments() != null && getArguments().containsKey("closeOnExit")) {
			this.closeOnExit = getArguments().getBoolean("closeOnExit");
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.text_input_dialog, null);
		
		builder.setView(view);
		builder.setTitle(R.string.enter_key);
		builder.setPositiveButton(getContext().getString(R.string.btn_ok), this);
		builder.setNegativeButton(getContext().getString(R.string.btn_cancel), this);
		builder.setOnCancelListener(this);
		// show() creates the dialog and installs the inflated layout, so onCreateView can look up
		// the label and field through getDialog().
		Dialog d = builder.show();
		
		return d;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// The views come from the layout given to the AlertDialog builder, not from a fragment
		// view. The base onCreateView result is returned unchanged.
		this.label = getDialog().findViewById(R.id.text_input_label);
		this.input = getDialog().findViewById(R.id.text_input_edit);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		this.label.setText(R.string.reg_enter_key);
		// The watcher is registered before the call below. afterTextChanged needs the dialog's
		// positive button, which exists only after show().
		this.input.addTextChangedListener(this);
		// set the ok button state
		if (this.input.getText().length() == 0) {
			AlertDialog dialog = (AlertDialog) getDialog();
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		}
		// Runs the validator once on the current text, so the OK state and error match any text
		// already in the field.
		afterTextChanged(this.input.getText());
		
		this.input.setInputType(InputType.TYPE_CLASS_NUMBER);
		this.input.setHint(R.string.reg_enter_key_hint);
		
		// Existing filters are kept and the length limit is appended last. For example, with 1
		// filter present the new array has 2 entries and LengthFilter sits at index 1.
		InputFilter[] filters = this.input.getFilters();
		int len = filters != null ? filters.length + 1 : 1;
		// Don't allow more than 13 characters
		InputFilter[] lcfilters = new InputFilter[len];
		if (filters != null) System.arraycopy(filters, 0, lcfilters, 0, len - 1);
		lcfilters[len - 1] = new InputFilter.LengthFilter(13);
		this.input.setFilters(lcfilters);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Shown on every resume and hidden in onStop, so the keyboard follows the dialog's
		// visibility.
		showKeyboard();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// always hide the keyboard
		hideKeyboard();
	}
}
