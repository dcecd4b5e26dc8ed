package com.fenlerel.msdict.viewer.ads;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BillingActivity;

import java.util.ArrayList;

/**
 * Dialog showing the payment methods that are available and
 * allowing the user to select the payment type to use.
 * Create the dialog using {@link #newInstance(ArrayList)}.
 */
public class PaymentMethodFragment extends BaseSizedDialog implements View.OnClickListener  {
    /**
     * Tag for finding or showing this dialog through a fragment manager.
     */
    public static final String CLASS_NAME = PaymentMethodFragment.class.getCanonicalName();

    /**
     * Argument key for the method list. The list is read back from the arguments, so it is
     * restored when the fragment is recreated.
     */
    private static final String KEY_PAYMENTS = "payment-methods";

    private LinearLayout cardButton;
    private LinearLayout googleButton;
    private ArrayList<String> methods;

    /**
     * Creates a new instance of a payment methods dialog
     * @param methods List containing the payment methods available.
     * @return new dialog object
     */
    public static PaymentMethodFragment newInstance(ArrayList<String> methods) {
        PaymentMethodFragment dlg = new PaymentMethodFragment();

        Bundle args = new Bundle();
        args.putStringArrayList(KEY_PAYMENTS, methods);
        dlg.setArguments(args);

        return dlg;
    }

    /**
     * Check if the param is inside the available methods.
     * @param method Payment method being checked, e.g. "card" or "google".
     * @return True if the method is available, false otherwise
     */
    private boolean containsMethod(String method) {
        // A null list, as when no arguments were given, means no method is shown.
        if (methods == null || method == null) {
            return false;
        }

        for (String s : methods) {
            if (method.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The config string is dash-separated, so "google-card" gives [google, card]. Unknown names
     * are dropped, duplicates are kept, and an empty config gives an empty list. "huawei" is
     * accepted here, but this dialog has no button for it.
     */
    public static ArrayList<String> getAvailableMethods() {
        ArrayList<String> result = new ArrayList<>();
        String paymentMethods = AppConfig.getPaymentMethod();
        if (TextUtils.isEmpty(paymentMethods)) {
            return result;
        }
        String[] array = paymentMethods.split("-");
        for (String method : array) {
            if ("google".equals(method)) {
                result.add(method);
            } else if ("card".equals(method) && isCardSupported()) {
                result.add(method);
            } else if ("huawei".equals(method)) {
                result.add(method);
            }
        }
        return result;
    }

    /**
     * Checks for card payment support
     * @return True if card payments are available, false otherwise
     */
    public static boolean isCardSupported() {
        // Always true, so card availability depends only on the method list.
        return true;
    }

    /**
     * Tells if the card payment can be used
     * @return True if card payment is an option
     */
    private boolean isCardAvailable() {
        boolean inList = containsMethod("card");
        boolean supported = isCardSupported();
        return inList && supported;
    }

    /**
     * Tells if the google payment can be used
     * @return True if google payment is an option
     */
    private boolean isGoogleAvailable() {
        return containsMethod("google");
    }

    @Override
    protected int getDialogHeight() {
        // The box is 350 by 200 dp, applied per side only when the screen exceeds it.
        return 200;
    }

    @Override
    protected int getDialogWidth() {
        return 350;
    }

    @Override
    protected void updateLayout() {
        // Always the fixed-size box, even on single-pane layouts.
        applyDialogSize();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.payment_method_dialog;
    }

    @Override
    public void onClick(View view) {
        // Card payment requires the host activity to be a BillingActivity.
        if (view == cardButton) {
            ((BillingActivity) getActivity()).startCardPayment();
        } else if (view == googleButton) {
            // Google payment requires the host activity to implement Billing.PurchaseCallback, and
            // throws otherwise.
            if (!(getActivity() instanceof Billing.PurchaseCallback)) {
                throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements BillingUtils.BillingListener.");
            }
            try {
                Billing.startPurchase(getActivity(), false, (Billing.PurchaseCallback) getActivity());
            } catch (IllegalStateException ex) {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Every click closes the dialog, whichever view was tapped.
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Without arguments or the key, methods stays null and both buttons are hidden.
        if (getArguments() != null && getArguments().containsKey(KEY_PAYMENTS)) {
            methods = getArguments().getStringArrayList(KEY_PAYMENTS);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        if (v != null) {
            cardButton = v.findViewById(R.id.linearPaymentCard);
            googleButton = v.findViewById(R.id.linearPaymentGoogle);
        }

        // Buttons missing from the layout are skipped.
        if (cardButton != null) {
            cardButton.setOnClickListener(this);
            if (!isCardAvailable()) {
                cardButton.setVisibility(View.GONE);
            } else {
                cardButton.setVisibility(View.VISIBLE);
            }
        }
        if (googleButton != null) {
            googleButton.setOnClickListener(this);
            if (!isGoogleAvailable()) {
                googleButton.setVisibility(View.GONE);
            } else {
                googleButton.setVisibility(View.VISIBLE);
            }
        }

        return v;
    }
}
