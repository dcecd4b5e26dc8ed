/*
 * Preference screen for tap-to-translate that keeps the stored preferences in step with the
 * TapToTranslateSettings singleton and sends each change out. On resume, syncPreferences copies
 * the singleton's values into SharedPreferences before the listeners are attached and the switches
 * are set. onPreferenceChange passes each key to a handler that updates the singleton, notifies
 * through TTTReceiver below Android O or through TTTProvider on O and later, and logs an analytics
 * event. On Q and later, enabling the feature, or choosing this app's own package, without overlay
 * permission opens MainActivity's lookup action instead.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment extends BasePreferenceFragment
        implements Preference.OnPreferenceChangeListener, DictChoiceListPreference.MoreDictsListener {

    private DictionaryManager dictionaryManager;

    public static TTTSettingsFragment newInstance() {
        Bundle args = new Bundle();

        // An empty arguments bundle is attached, so no state is passed in.
        TTTSettingsFragment fragment = new TTTSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The resource must define ttt_translate_switch and ttt_dict_package, because those
        // preferences are used below without null checks.
        addPreferencesFromResource(R.xml.settings_clipboard);
        dictionaryManager = DictionaryManager.getInstance(getContext());
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).clearToolbarMenu();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public static void setTttEnabled(Context context, boolean enabled) {
        // On Q and later, turning the feature on without overlay permission saves nothing: it
        // opens the lookup screen and records a pending refresh in TapToTranslatePrefs. Turning
        // the feature off always takes the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && enabled && !Settings.canDrawOverlays(context)) {
            Intent lookup = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
            context.startActivity(lookup);
            TapToTranslatePrefs.setNeedRefresh(context, true);
        } else {
            // initialize must run before getInstance; if the instance is still null, nothing is
            // saved, sent or logged.
            TapToTranslateSettings.initialize(context);
            if (TapToTranslateSettings.getInstance() != null) {
                TapToTranslateSettings.getInstance().setAllowed(enabled, true, context);

                // Below Android O the new state is broadcast through TTTReceiver, and on O and
                // later it goes through TTTProvider.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    TTTReceiver.broadcastEnabled(context, enabled);
                } else {
                    TTTProvider.notifyEnabledState(context, enabled);
                }
                MSDictApp.refreshTapToTranslate(context);

                if (enabled) {
                    MonetizationAnalytics.logEvent(context, "TTT_Settings_Enabled");
                } else {
                    MonetizationAnalytics.logEvent(context, "TTT_Settings_Disabled");
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every case returns true, so the preference always keeps the value the user picked, even
        // when a handler only opened the lookup screen.
        switch (preference.getKey()) {
            case "ttt_translate_switch":
                // Boolean.valueOf is true only for "true" in any letter case. The circle switch is
                // updated first, so its enabled state follows the main switch.
                boolean enabled = Boolean.valueOf(newValue.toString());
                updateCircleSwitch(enabled);
                setTttEnabled(getActivity(), enabled);
                break;
            case "ttt_dict_package":
                setDictPackage(preference, newValue);
                break;
            case "ttt_circle_switch":
                setCircleEnabled(getActivity(), Boolean.valueOf(newValue.toString()));
                break;
            case "ttt_prompt_type":
                setPromptType(preference, newValue);
            default:
                break;
        }

        return true;
    }

    private void setPromptType(Preference preference, Object newValue) {
        String value = newValue.toString();
        TapToTranslateSettings.getInstance().setEntryType(value, true, getActivity());
        TTTReceiver.broadcastPromptType(getActivity(), value);
        MonetizationAnalytics.logEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
    }

    /**
     * The circle switch value is stored through setNeedRefresh, and updateCircleSwitch reads it
     * back with isNeedRefresh.
     */
    private static void setCircleEnabled(Context context, boolean newValue) {
        TapToTranslateSettings.initialize(context);
        if (TapToTranslateSettings.getInstance() != null) {
            TapToTranslateSettings.getInstance().setNeedRefresh(newValue,
                    true, context);
        }
    }

    private void setDictPackage(Preference preference, Object newValue) {
        String name = newValue.toString();
        // Picking this app's own package on Q and later without overlay permission opens the
        // lookup screen and sets "change_dict" instead of storing the package. Any other package,
        // or a device with the permission, goes to the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity()) &&
                getActivity().getPackageName().equals(name)) {

            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, getActivity(), MainActivity.class);
            getActivity().startActivity(intent);

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("change_dict", true).apply();
        } else {
            // getInstance is used here without initialize, which relies on onResume having
            // initialized the singleton before these listeners were attached.
            TapToTranslateSettings.getInstance().setPackageName(name, true, getActivity());
            MonetizationAnalytics.logEvent(getActivity(), "TTT_Settings_Dict_Changed");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TTTReceiver.broadcastSelectedPackage(getActivity(), name);
            } else {
                TTTProvider.notifyOtherApps(getActivity(), name);
            }

            MSDictApp.refreshTapToTranslate(getActivity());
        }
    }

    @Override
    public void onMoreDictsRequested() {
        // If no app handles the market URI, the fallback help URL is opened only when the host is
        // a MainActivity.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri mobiUri = Uri.parse("market://search?q=publisher:example-publisher");
            intent.setData(mobiUri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openHelpUrl();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // syncPreferences runs first because it initializes and loads the singleton, and
        // setupTranslateSwitch and setupPromptPreference then call getInstance without a null
        // check.
        configureMainActivity();
        syncPreferences();
        setupTranslateSwitch();
        TapToTranslateSettings.initialize(getActivity());
        if (TapToTranslateSettings.getInstance() != null) {
            updateCircleSwitch(TapToTranslateSettings.getInstance().isAllowed());
        }
        setupDictPreference();
        setupPromptPreference();

        // The dark theme gets a black list background and a themed 3-pixel divider between rows.
        if (BaseThemeActivity.isDarkTheme(getActivity())) {
            getListView().setBackgroundColor(Color.BLACK);
            getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
            getListView().setDividerHeight(3);
        }
    }

    private void setupPromptPreference() {
        ListPreference promptPreference = (ListPreference) findPreference("ttt_prompt_type");

        // On Q and later the prompt preference is taken off the screen. The object found above
        // stays non-null, though, so its value and listener are still set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && promptPreference != null) {
            getPreferenceScreen().removePreference(promptPreference);
        }

        if (promptPreference != null) {
            promptPreference.setValue(TapToTranslateSettings.getInstance().getEntryType());
            promptPreference.setOnPreferenceChangeListener(this);
        }
    }

    private void setupDictPreference() {
        Preference dictPackagePref = findPreference("ttt_dict_package");
        // The cast requires ttt_dict_package to be a DictChoiceListPreference, and this fragment
        // handles both its value changes and its requests for more dictionaries.
        final DictChoiceListPreference pref = (DictChoiceListPreference) dictPackagePref;
        pref.setOnPreferenceChangeListener(this);
        pref.setMoreDictsListener(this);
    }

    /**
     * Sets up MainActivity's bars for the settings screen; for example, the 88dp toolbar end
     * margin is converted to pixels by DisplayUtils.
     */
    protected void configureMainActivity() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicator(true);
        ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarEndMargin((int) DisplayUtils.dpToPx(88.0F));
        ((MainActivity) getActivity()).setToolbarTitleVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
        ((MainActivity) getActivity()).showSettingsDialog().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
    }

    private void setupTranslateSwitch() {
        Preference translantePref = (Preference) findPreference("ttt_translate_switch");

        translantePref.setOnPreferenceChangeListener(this);
        ((SwitchPreference)translantePref).setChecked(TapToTranslateSettings.getInstance().isAllowed());
    }

    private void updateCircleSwitch(boolean isEnabled) {
        Preference circlePref = (Preference) findPreference("ttt_circle_switch");

        // Below Q the circle option is removed. On Q and later it is enabled only while the main
        // feature is on, and it is checked according to isNeedRefresh.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getPreferenceScreen() != null && circlePref != null) {
                getPreferenceScreen().removePreference(circlePref);
            }
        } else {
            circlePref.setEnabled(isEnabled);
            circlePref.setOnPreferenceChangeListener(this);

            ((SwitchPreference)circlePref).setChecked(TapToTranslateSettings.getInstance().isNeedRefresh());
        }
    }

    private void syncPreferences() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        SharedPreferences.Editor editor = prefs.edit();

        // With nothing stored, dictPackage and promptType are null, and equals(null) is false, so
        // the first sync writes the singleton's package and prompt type.
        boolean isEnabled = prefs.getBoolean("ttt_translate_switch", true);
        String dictPackage = prefs.getString("ttt_dict_package", null);
        String promptType = prefs.getString("ttt_prompt_type", null);

        TapToTranslateSettings.initialize(getActivity());
        if (TapToTranslateSettings.getInstance() != null) {
            TapToTranslateSettings.getInstance().loadSettings(getActivity());
            boolean isTttAllowed = TapToTranslateSettings.getInstance().isAllowed();
            String tttPackage = TapToTranslateSettings.getInstance().getPackageName();
            String tttPromptType = TapToTranslateSettings.getInstance().getEntryType();

            if (isTttAllowed != isEnabled) {
                editor.putBoolean("ttt_translate_switch", isTttAllowed);
            }

            if (!tttPackage.equals(dictPackage)) {
                editor.putString("ttt_dict_package", tttPackage);
            }

            if (!tttPromptType.equals(promptType)) {
                editor.putString("ttt_prompt_type", tttPromptType);
            }

            // commit writes synchronously, so the values are stored before the preferences read
            // them during onResume.
            editor.commit();
        }
    }
}
