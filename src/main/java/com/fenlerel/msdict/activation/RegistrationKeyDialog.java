/*
 * Registration-key dialog that, on start, restricts its input field to numbers, sets a hint and
 * appends a 13-character length limit to the field's existing input filters.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import com.fenlerel.msdict.viewer.R;

public class RegistrationKeyDialog extends TextInputDialog {

	public RegistrationKeyDialog(Context context, int requestCode,
			TextInputDialog.TextInputListener listener, TextInputDialog.TextInputValidator validator) {
		super(context, requestCode, listener, validator, R.string.enter_key, R.string.reg_enter_key,"", false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EditText field = getInputView();
		field.setInputType(InputType.TYPE_CLASS_NUMBER);
		field.setHint(R.string.reg_enter_key_hint);
		InputFilter[] filters = field.getFilters();
		// The array is one larger than the existing filters, e.g. two filters give three, and the
		// length filter takes the last place.
		InputFilter[] newFilters = new InputFilter[ (filters != null) ? (filters.length + 1) : 1];
		if (filters != null)
			System.arraycopy(filters, 0, newFilters, 0, newFilters.length - 1);
		newFilters[newFilters.length - 1] = new InputFilter.LengthFilter(13);
		field.setFilters(newFilters);
	}
}
