/*
 * Shows the licence agreement on launch and then routes the user to the activity that the
 * launching intent asks for. Acceptance is stored as the int "eula" in the activity's private
 * preferences, so later launches skip the prompt and go straight through startAcceptProgress. The
 * TrialManager and RedeemDialog callbacks form a second path: an activation check either launches
 * the app or shows the redeem dialog, and dismissing the dialog unregistered closes the activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.activation.ActivationTask.ActivationHost;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.activation.RedeemDialog.CodeCheckListener;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.activation.TrialManager.Listener;
import com.fenlerel.msdict.store.StoreUtils;
import com.fenlerel.msdict.viewer.ads.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class EulaActivity extends BaseThemeActivity
							implements CodeCheckListener, ActivationHost, Listener {

	private RelativeLayout contentLayout;
	private ImageView publisherImage;
	private RelativeLayout publisherLayout;
	private TextView dictNameView;
	private TextView eulaText;
	private TextView eulaTextDark;
	private CheckBox acceptCheckBox;
	private Button acceptButton;
	private ProgressDialog progressDialog;

	public EulaActivity() {
	}

	/**
	 * Returns 0 until the accept button stores 1; isEulaAccepted treats any non-zero value as
	 * accepted.
	 */
	private int getEulaStatus() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int status = prefs.getInt("eula", 0);
		return status;
	}

	/**
	 * VIEW and LOCATE intents are copied with their data and extras and redirected to
	 * MainActivity; CAM opens OcrCaptureActivity, MIC opens SpeechSearchActivity, and anything
	 * else, or no action, opens MainActivity.
	 */
	private Intent createLaunchIntent() {
		Intent i;
		Class mainClass = MainActivity.class;
		if (getIntent().getAction() != null) {
			switch (getIntent().getAction()) {
			case "android.intent.action.VIEW":
			case "com.fenlerel.msdict.intent.action.LOCATE":
				i = new Intent(getIntent());
				i.setClass(this, MainActivity.class);
				break;

			case "CAM":
				i = null;
				mainClass = OcrCaptureActivity.class;
				break;

			case "MIC":
				i = null;
				mainClass = SpeechSearchActivity.class;
				break;

			case "DICT":
			case "WIDGET":
			case "ACTION_LOCATE":
			default:
				i = null;
				mainClass = MainActivity.class;
				break;
			}
		} else {
			i = null;
		}
		// Only freshly built intents get the REMOVE_ADS action, and only while no ads choice is
		// saved; copied VIEW and LOCATE intents keep their own action.
		if (i == null) {
			i = new Intent(this, mainClass);
			if (!RemoveAdsDialog
					.isChoiceSaved(this))
				i.setAction("com.fenlerel.msdict.intent.action.REMOVE_ADS");
		}
		return i;
	}

	/**
	 * Disables the button and shows a small spinner, then launches and finishes; the spinner is
	 * dismissed in onDestroy.
	 */
	private void startAcceptProgress() {
		acceptButton.setEnabled(false);
		progressDialog = new ProgressDialog(this,
				R.style.TransparentProgress);
		progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		progressDialog.show();

		launchMainActivity();
	}

	private void setupAcceptButton() {
		acceptButton.setBackground(ThemeDrawables.getBuyButtonDrawable(this));
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The click also checks the box, because the button state follows the checkbox
				// only after the checkbox listener fires.
				if (acceptCheckBox.isChecked()) {
					SharedPreferences prefs = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("eula", 1);
					editor.apply();

					startAcceptProgress();
				}
			}

		});
	}

	private void setupCheckBoxListener() {
		acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				acceptButton.setEnabled(isChecked);
			}

		});
	}

	private void setupEulaText() {
		String prompt = getString(R.string.eula);
		if (BaseThemeActivity.isDarkTheme(this)) {
			eulaTextDark.setText(Html.fromHtml(prompt));
			eulaTextDark.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			eulaText.setText(Html.fromHtml(prompt));
			eulaText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private boolean isEulaAccepted() {
		return getEulaStatus() != 0;
	}

	/**
	 * Activated users go straight on; others get the redeem dialog, whose outcome comes back
	 * through onActivationFinished or onRedeemDismissed.
	 */
	private void continueAfterRedeemCheck() {
		TrialManager trialManager = TrialManager.getInstance();
		if (trialManager.isActivated())
			launchMainActivity();
		else
			showRedeemDialog();
	}

	private void launchMainActivity() {
		StoreUtils.prepare(this);

		startActivity(createLaunchIntent());

		finish();
	}

	@Override
	public void onReady() {
		continueAfterRedeemCheck();
	}

	@Override
	public void onRedeemDismissed(RedeemDialog redeemDialog) {
		// Closing the dialog without registering exits the activity instead of launching the app.
		if (!redeemDialog.isRegistered())
			finish();
	}

	@Override
	public void onActivationFinished(boolean success) {
		// Records that the activation check has run whatever its outcome; commit writes
		// synchronously before the app is launched.
		SharedPreferences.Editor edit = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		edit.putBoolean("predefined-key-checked", true);
		edit.commit();
		
		if (success) {
			MSDictApp.setPremium(true, this);
			launchMainActivity();
		} else {
			showRedeemDialog();
		}
	}

	@Override
	public Activity getActivity2() {
		return this;
	}

	public boolean isMultiPaneLayout() {
		return getResources().getBoolean(R.bool.multi_pane_layout);
	}
	
	public void showRedeemDialog() {
		new RedeemDialog()
				.show(getSupportFragmentManager(), "RedeemDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView().setBackgroundResource(android.R.color.white);
		setContentView(R.layout.activity_eula);
		contentLayout = findViewById(R.id.activity_eula);
		dictNameView = findViewById(R.id.textDictName);
		publisherLayout = findViewById(R.id.relativeBy);
		publisherImage = findViewById(R.id.imagePublisher);
		eulaText = findViewById(R.id.textEula);
		eulaTextDark = findViewById(R.id.textEulaDark);
		acceptCheckBox = findViewById(R.id.checkAccept);
		acceptButton = findViewById(R.id.buttonAccept);

		dictNameView.setText("the " + getString(R.string.app_full_name));
		setupEulaText();
		setupCheckBoxListener();
		setupAcceptButton();

		// Portrait is forced only on first creation and only on single-pane layouts, so a
		// recreated activity keeps its orientation.
		if (savedInstanceState == null)
			if (!isMultiPaneLayout())
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final boolean accepted = isEulaAccepted();

		// A previously accepted agreement skips the prompt and launches immediately.
		if (accepted) {
			startAcceptProgress();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) progressDialog.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (publisherImage != null) {
			// Every listed dictionary name maps to 0 and any other name to -1; only -1 hides the
			// publisher row, and the listed names show the themed eula image.
			String currentDictName = MSDictApp.getCurrentDictName(this).toLowerCase();
			int resId;
			switch (currentDictName) {
			case "wordnet":
				resId = 0;
				break;
			case "oxford":
				resId = 0;
				break;
			case "collins":
				resId = 0;
				break;
			case "webster":
				resId = 0;
				break;
			case "mcgrawhill":
				resId = 0;
				break;
			case "lippincott":
				resId = 0;
				break;
			case "elsevier":
				resId = 0;
				break;
			case "houghtonmifflinharcourt":
				resId = 0;
				break;
			case "vox":
				resId = 0;
				break;
			case "pons":
				resId = 0;
				break;
			case "catalana":
				resId = 0;
				break;
			default:
				resId = -1;
				break;
			}
			if (resId != -1)
				publisherImage.setImageResource(BaseThemeActivity.isDarkTheme(this) ?
						R.drawable.redesign_eula_dark : R.drawable.redesign_eula);
			else
				publisherLayout.setVisibility(View.GONE);
		}

		// Exactly one of the two text views is shown: the dark one in the dark theme and the light
		// one otherwise, matching the view setupEulaText filled.
		eulaTextDark.setVisibility(BaseThemeActivity.isDarkTheme(this) ? View.VISIBLE : View.GONE);
		eulaText.setVisibility(eulaTextDark.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the image while the activity is not visible; onResume sets it again.
		if (publisherImage != null)
			publisherImage.setImageBitmap(null);
	}
}
