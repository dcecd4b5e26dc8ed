/*
 * Help dialog for tap-to-translate lookups; on Android Q and later its content depends on whether
 * the app may draw overlays. newInstance stores the word or link, the follow-up action and a show
 * flag as arguments. onCreateView reads these to pick between the continue/disable buttons and a
 * settings link, and updateViews then adapts the permission views. A layout listener created in
 * onCreate and attached while started resizes the window on each layout pass. Button clicks log an
 * analytics event, act on tap-to-translate settings or the pending lookup, and dismiss.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class LookupHelpDialog extends DialogFragment implements View.OnClickListener {
  public static final String tag = LookupHelpDialog.class.getCanonicalName();
  private DialogInterface.OnDismissListener dismissListener;
  private RelativeLayout topLayout;
  private ImageView closeButton;
  private TextView titleView;
  private ImageView explanationImage;
  private LinearLayout buttonsLayout;
  private Button disableButton;
  private Button continueButton;
  private Button allowButton;
  private TextView settingsText;
  private TextView allowText;
  private View.OnLayoutChangeListener layoutListener;

  /**
   * The "continue" value is compared in onClick against "define" and "search"; the show flag picks
   * the button layout in onCreateView.
   */
  public static LookupHelpDialog newInstance(String wordOrHref, String continueWith, boolean show) {
    LookupHelpDialog d = new LookupHelpDialog();
    Bundle args = new Bundle();
    args.putString("word-or-href", wordOrHref);
    args.putString("continue", continueWith);
    args.putBoolean("show", show);
    d.setArguments(args);
    return d;
  }

  /**
   * On Q and later the stored flag is ignored: help shows for as long as overlay permission is
   * missing. Below Q it shows until markHelpShown has run once.
   */
  public static boolean shouldShowHelp(Context context) {
    boolean shownAlready = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lookup-help-shown", false);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean shouldShow = !Settings.canDrawOverlays(context);
      return shouldShow;
    }
	else return !shownAlready;
  }

  /**
   * apply() writes asynchronously; shouldShowHelp reads the same default preferences key.
   */
  private void markHelpShown(Context context) {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor prefEdit = pref.edit();
    prefEdit.putBoolean("lookup-help-shown", true);
    prefEdit.apply();
  }

  private void bindClicks() {
    if(closeButton != null) {
      closeButton.setOnClickListener(this);
    }

    if(disableButton != null) {
      disableButton.setOnClickListener(this);
    }

    if(continueButton != null) {
      continueButton.setOnClickListener(this);
      // Both action buttons get the themed buy-button background, so it must be set after the
      // views are found in onCreateView.
      continueButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
    }

    if(allowButton != null) {
      allowButton.setOnClickListener(this);
      allowButton.setBackground(ThemeDrawables.getBuyButtonDrawable(getActivity()));
    }

    if(settingsText != null) {
      settingsText.setOnClickListener(this);
    }
  }

  /**
   * Turns overlay permission into a visibility value; below Q it is always VISIBLE, and
   * updateViews treats that as "permission granted".
   */
  private int getOverlayVisibility() {
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      boolean canDrawOverlays = Settings.canDrawOverlays(getActivity());
      return canDrawOverlays ? View.VISIBLE : View.GONE;
    }
	else return View.VISIBLE;
  }

  private boolean isMultiPane() {
    return getResources().getBoolean(R.bool.multi_pane_layout);
  }

  private void hideAllowViews() {
    allowButton.setVisibility(View.GONE);
    allowText.setVisibility(View.GONE);
  }

  /**
   * Without permission, only the allow button and its text are left to act on. With permission,
   * the whole button row is hidden in favour of the settings link, overriding what onCreateView
   * chose just before.
   */
  private void updateViews() {
    boolean currentlyEnabled = getOverlayVisibility() == View.VISIBLE;
    if(!currentlyEnabled) {
      disableButton.setVisibility(View.GONE);
      continueButton.setVisibility(View.GONE);
      allowButton.setVisibility(View.VISIBLE);
      allowText.setVisibility(View.VISIBLE);
    } else {
      if(buttonsLayout != null) {
        buttonsLayout.setVisibility(View.GONE);
      }
      if(settingsText != null) {
        settingsText.setVisibility(View.VISIBLE);
      }

      hideAllowViews();
    }
  }

  /**
   * Used on multi-pane layouts. The width is capped at 400dp and the height at 650dp (600dp for
   * the American Heritage Plus build); -1 leaves that side at MATCH_PARENT. For example, an
   * 800x900dp screen at density 2 gets 800x1300 px.
   */
  public void resizeDialog() {
    try {
      int maxHeight = 650;
      if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
        maxHeight = 600;
      }

      Configuration config = getResources().getConfiguration();
      float density = getResources().getDisplayMetrics().density;

      int dialogWidth = -1;
      if(config.screenWidthDp > 400) {
        dialogWidth = Math.round(density*400);
      }

      int dialogHeight = -1;
      if(config.screenHeightDp > maxHeight) {
        dialogHeight = Math.round(density*maxHeight);
      }

      // getDialog() or its window can be null while the fragment is not attached; the catch below
      // makes the resize a silent no-op then.
      getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }catch(NullPointerException npe) {
    }
  }

  /**
   * Single-pane layouts fill the screen size converted from dp to pixels, anchored to the bottom,
   * e.g. 360x640dp at density 3 gives 1080x1920 px. When the device check matches, MATCH_PARENT is
   * used on both sides instead.
   */
  public void resizeDialogToScreen() {
    try {
      if(DeviceUtils.isSamsungS8()) {
        getDialog().getWindow().setLayout(-1, -1);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
      } else {
        Configuration config = getResources().getConfiguration();
        float density = getResources().getDisplayMetrics().density;

        int dialogWidth = Math.round(config.screenWidthDp * density);
        int dialogHeight = Math.round(config.screenHeightDp * density);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
      }
    } catch(NullPointerException npe) {
    }
  }

  @Override
  public void onClick(View view) {
    if(view == closeButton) {
      dismiss();
    } else if(view == settingsText) {
      MonetizationAnalytics.logEvent(getActivity(), "TTT_Help_Settings");

      dismiss();
      // dismiss() is called first; the settings screen opens only when the host is MainActivity.
      if(getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).showTttSettings();
      }
    } else if(view == continueButton) {
      MonetizationAnalytics.logEvent(getActivity(), "TTT_Help_Continue");

      dismiss();
      // Only below Q does continuing replay the interrupted lookup from the arguments: "define"
      // opens the link and "search" runs a search. Any other or missing "continue" value does
      // nothing.
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        String wordOrHref = null;
        if(getArguments() != null) {
          wordOrHref = getArguments().getString("word-or-href");
        }

        if(!TextUtils.isEmpty(wordOrHref)) {
          // This default applies only when there are no arguments at all; a missing "continue" key
          // yields null.
          String continueWith = "search";
          if(getArguments() != null) {
            continueWith = getArguments().getString("continue");
          }
          if("define".equals(continueWith)) {
            ((MainActivity)getActivity()).openUrl((Fragment) null, wordOrHref);
          } else if("search".equals(continueWith)) {
            ((MainActivity)getActivity()).onResult(wordOrHref, null, true);
          }
        }
      }
    } else if(view == disableButton) {
      MonetizationAnalytics.logEvent(getActivity(), "TTT_Help_Disable");
      // The singleton may not exist yet, so it is initialized first. Turning the feature off,
      // broadcasting the change and stopping the service all happen only if it exists, and so does
      // the dismiss.
      TapToTranslateSettings.initialize(getActivity());
      if(TapToTranslateSettings.getInstance() != null) {
        TapToTranslateSettings.getInstance().setAllowed(false, true, getActivity());

        TTTReceiver.broadcastEnabled(getActivity(), false);
        MSDictApp.stopTttService(getActivity());

        dismiss();
      }
    } else if (view == allowButton) {
      // Opens the system overlay-permission request; onDismiss then rechecks the permission.
      DeviceUtils.requestOverlayPermission(getActivity());
      dismiss();
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Created before onCreateView, which attaches it. Each layout change re-applies the size that
    // fits the current pane mode, so rotation and other configuration changes are followed.
    layoutListener = new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(isMultiPane()) {
          resizeDialog();
        } else {
          resizeDialogToScreen();
        }
      }
    };
    MonetizationAnalytics.logEvent(getActivity(), "TTT_Help_Shown");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // An empty full-screen transparent shell. DialogFragment puts the view from onCreateView into
    // it, so the visible content comes from lookup_fragment.
    RelativeLayout root = new RelativeLayout(getActivity());
    ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    root.setLayoutParams(rootParams);

    Dialog dialog = new Dialog(getActivity());

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(root);
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStateInstance) {
    View v = inflater.inflate(R.layout.lookup_fragment, container, false);
    topLayout = v.findViewById(R.id.relativeTop);
    closeButton = v.findViewById(R.id.imageClose);
    titleView = v.findViewById(R.id.title);
    explanationImage = v.findViewById(R.id.imageExplanation);
    buttonsLayout = v.findViewById(R.id.linearButtons);
    disableButton = v.findViewById(R.id.buttonDisable);
    continueButton = v.findViewById(R.id.buttonContinue);
    allowButton = v.findViewById(R.id.buttonAllow);
    settingsText = v.findViewById(R.id.textSettings);
    allowText = v.findViewById(R.id.textAllow);
    RelativeLayout pulseCircle = v.findViewById(R.id.pulse_circle);
    // The pulse_circle background must be an AnimationDrawable, or this cast throws.
    AnimationDrawable ad = (AnimationDrawable) pulseCircle.getBackground();
    ad.start();

    v.addOnLayoutChangeListener(layoutListener);

    bindClicks();

    // The config value "always" shows the continue/disable buttons every time, and "once" shows
    // them only when the show argument is false. Any other value shows the settings link instead.
    String showDisable = AppConfig.getLookupHelpShowDisable();
    boolean show = getArguments().getBoolean("show");

    if(showDisable.equals("always") || (showDisable.equals("once") && !show)) {
      if(settingsText != null) {
        settingsText.setVisibility(View.GONE);
      }
      if(buttonsLayout != null) {
        buttonsLayout.setVisibility(View.VISIBLE);
      }
      // The help counts as shown only if tap-to-translate can actually work: below Q, or with
      // overlay permission granted.
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(getActivity())) {
        markHelpShown(getActivity());
      }
    } else {
      if(buttonsLayout != null) {
        buttonsLayout.setVisibility(View.GONE);
      }
      if(settingsText != null) {
        settingsText.setVisibility(View.VISIBLE);
      }
    }

    // The allow views only make sense where overlay permission is requested at runtime, so below Q
    // they are always hidden.
    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      hideAllowViews();
    } else {
      updateViews();
    }

    return v;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if(dismissListener != null) {
      dismissListener.onDismiss(dialog);
    }

    // Leaving without overlay permission on Q and later marks tap-to-translate as not allowed, so
    // it is not left enabled without the permission it needs.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity())) {
      TapToTranslateSettings.initialize(getActivity());
      if(TapToTranslateSettings.getInstance() != null) {
        TapToTranslateSettings.getInstance().setAllowed(false, true, getActivity());
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // onStart and onStop pair up so layout changes resize the dialog only while it is started.
    if(getView() != null && layoutListener != null) {
      getView().addOnLayoutChangeListener(layoutListener);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if(getView() != null && layoutListener != null) {
      getView().removeOnLayoutChangeListener(layoutListener);
    }
  }
}
