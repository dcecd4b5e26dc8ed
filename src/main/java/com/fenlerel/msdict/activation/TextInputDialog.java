/*
 * An AlertDialog that asks for one line of text and reports the outcome to a TextInputListener,
 * tagged with the requestId given at construction. onCreate inflates the layout and sets the
 * buttons before calling super.onCreate. onStart fills the label and input and registers the
 * dialog as a TextWatcher, which keeps OK disabled while the input is empty. onClick routes each
 * button: OK passes the text through the TextInputValidator before it is confirmed.
 */
package com.fenlerel.msdict.activation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.R;

public class TextInputDialog extends AlertDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, TextWatcher {
    /**
     * Every callback carries the requestId so one listener can tell several dialogs apart.
     */
    public interface TextInputListener {
        public void onInputConfirmed(int requestId, String inputText);

        public void onInputCancelled(int requestId);

        public void onInputNeutral(int requestId);
    };

    public interface TextInputValidator {
        public boolean validate(int requestId, String inputText);

        public String getErrorMessage();
    }

    private TextInputListener listener;
    protected TextInputValidator validator;
    private View contentView;
    private int titleRes;
    private int labelRes;
    private String inputText;
    protected int requestId;
    /**
     * Package-visible and read in onCreate, so it must be set before the dialog is first shown; 0
     * means no neutral button.
     */
    int neutralButtonRes;

    /**
     * initialInputText must not be null, because onStart calls length() on it.
     */
    public TextInputDialog(Context context, int requestId, TextInputListener listener,
                           TextInputValidator validator, int titleRes, int labelRes, String initialInputText) {
        super(context);

        this.listener = listener;
        this.validator = validator;
        this.titleRes = titleRes;
        this.labelRes = labelRes;
        this.inputText = initialInputText;
        this.requestId = requestId;
    }

    public TextInputDialog(Context context, int requestId, TextInputListener listener,
                           TextInputValidator validator, int titleRes, int labelRes, String initialInputText,
                           boolean showErrors) {
        // its one caller passes false: the label shows no errors
        this(context, requestId, listener, validator, titleRes, labelRes, initialInputText);
    }

    protected TextView getLabelView() {
        return findViewById(R.id.text_input_label);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // OK is enabled for any non-empty text, whitespace included.
        getButton(BUTTON_POSITIVE).setEnabled(s.toString().length() != 0);
    }

    protected EditText getInputView() {
        return findViewById(R.id.text_input_edit);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on back press or an outside touch; the listener may be null here.
        if (listener != null)
            listener.onInputCancelled(requestId);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The text is read from the view at click time, so inputText holds the last submitted
            // value.
            inputText = getInputView().getText().toString();
            // validator and listener must be set for OK. Rejected input is reported as
            // onInputCancelled, with no separate error callback.
            if (validator.validate(requestId, inputText)) {
                listener.onInputConfirmed(requestId, inputText);
                dismiss();
            } else {
                listener.onInputCancelled(requestId);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            listener.onInputCancelled(requestId);
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            listener.onInputNeutral(requestId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Content and buttons must be set before super.onCreate, because AlertDialog lays out its
        // content during onCreate.
        contentView = inflater.inflate(R.layout.text_input_dialog, null);
        setView(contentView);

        setTitle(titleRes);
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), this);

        if (neutralButtonRes != 0)
            setButton(BUTTON_NEUTRAL, getContext().getString(neutralButtonRes), this);

        // Registered again in onStart because onStop clears it.
        setOnCancelListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The views exist only after onCreate has inflated the layout; onStart runs on every show.
        getLabelView().setText(labelRes);
        setOnCancelListener(this);
        getInputView().setText(inputText);
        getInputView().addTextChangedListener(this);
        // The watcher is added after setText, so the initial text does not trigger
        // afterTextChanged; an empty start has to disable OK here.
        if (inputText.length() == 0)
            getButton(BUTTON_POSITIVE).setEnabled(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the cancel listener keeps callbacks from firing after the dialog stops; the
        // inflated view is also released.
        setOnCancelListener(null);
        contentView = null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
