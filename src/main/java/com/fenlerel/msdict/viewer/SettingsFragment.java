/*
 * Drives the settings preference screen. onCreate loads the preferences from XML and caches the
 * DictionaryManager. Each onResume resets the toolbar for settings and re-runs every update and
 * bind method, which enable or disable preferences, set summaries, attach click or change
 * handlers, or remove preferences, depending on connectivity, download state, active dictionary,
 * build type and entitlement. The fragment also acts as the dismiss listener of the cache dialog,
 * so closing that dialog re-evaluates the cache preference.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.PopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.store.StoreLauncher;
import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.support.AppUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;

public class SettingsFragment extends BasePreferenceFragment implements
  DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener {
  private DictionaryManager settings;

  private void updateCacheIndexPref() {
    Preference cacheIndexPref = findPreference("cache_index");
    DictionaryManager settings = DictionaryManager.getInstance(getActivity());
    // When offline, the index counts as cached, so the preference ends up disabled.
    boolean cached = settings.isOnline() ? settings.isOfflineMode() : true;
    boolean noActiveDict = MainActivity.hasNoActiveDictionary(getActivity());
    boolean downloading = DownloadService.isDownloading();
    // Any one of the three conditions disables the item and shows the cached summary.
    if (noActiveDict || downloading || cached) {
      cacheIndexPref.setSummary(getString(R.string.index_cached));
      cacheIndexPref.setEnabled(false);
    } else {
      cacheIndexPref.setEnabled(true);
      cacheIndexPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          if (getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).showDismissableDialog((DialogInterface.OnDismissListener) SettingsFragment.this);
          }
          return true;
        }
      });
    }
  }

  private void updateCheckForUpdatePref() {
    Preference update = findPreference(getString(R.string.check_for_update_key));

    // Store builds open the store page; other builds drop the item from the screen.
    if (AppConfig.isStoreBuild()) {
      update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          StoreLauncher.launch(getActivity());
          return true;
        }
      });
    } else if (getPreferenceScreen() != null && update != null){
      getPreferenceScreen().removePreference(update);
    }
  }

  private void updateTranslatePref() {
    Preference translate = findPreference("ttt_translate_group");
    // Removed entirely when tap-to-translate is not available.
    if (AccessChecker.isTapToTranslateAvailable(getActivity())) {
      translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          ((MainActivity) getActivity()).showTttSettings();
          return true;
        }
      });
    } else if (getPreferenceScreen() != null && translate != null) {
      getPreferenceScreen().removePreference(translate);
    }
  }

  private void updateSharePref() {
    Preference lp = findPreference("circle_share");
    lp.setSummary(R.string.summary_circle_share);
    lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean.valueOf(newValue.toString()).booleanValue();
        // Returning true lets the new value be saved.
        return true;
      }
    });
  }

  private void updateRedeemPref() {
    Preference redeem = findPreference("redeem_code");
    if (redeem != null) {
      // Offline, redeeming counts as allowed without asking RegistrationManager.
      boolean isAllowed = settings.isOnline() ?
        RegistrationManager.getInstance(getContext()).isAllowed(settings.getMajorVersion(), settings.getMinorVersion()) : true;
      // Hidden when allowed and the user is not on the American Heritage Plus variant or is
      // premium or subscribed; for example, an allowed premium user never sees the item.
      if (isAllowed && (!MSDictApp.isAmericanHeritagePlus(getContext()) || MSDictApp.isPremiumUser(getActivity())
        || MSDictApp.isSubscribedUser(getActivity()))) {
        getPreferenceScreen().removePreference(redeem);
        return;
      }
      redeem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          if (getActivity() instanceof MainActivity) {
            // Offline, the no-internet popup runs (chooseDownloadOrNone without force). Online,
            // the redeem dialog is shown instead.
            if (!AppUtils.isRedeemed(getActivity())) {
              // Chooses which download popup to show, if any, and hands it to the activity with no
              // extra argument.
              PopupManager.PopupType popupType = PopupManager.chooseDownloadOrNone(getActivity(), false);
              ((MainActivity) getActivity()).handleDownloadAction(popupType, null);
            } else {
              ((MainActivity) getActivity()).showRedeemDialog(false);
            }
          }
          return true;
        }
      });
    }
  }

  private void bindThemePref() {
    //change the theme when the preference is changed
    findPreference("theme").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Applies the theme at once through the activity, then returns true so the choice
        // persists.
        String theme = newValue.toString();
        ((MainActivity)getActivity()).setThemeByName(theme, true);
        return true;
      }
    });
  }

  private void updateWordDayPref() {
    Preference wordDayPef = findPreference("word_day");
    wordDayPef.setSummary(R.string.summary_word_day);
    // Enabled only once the dictionary manager reports it is ready.
    wordDayPef.setEnabled(settings.isReady());
    wordDayPef.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        Boolean.valueOf(newValue.toString()).booleanValue();
        return true;
      }
    });
  }

  public void disableDownloadPref() {
    Preference prefToDisable = findPreference("download_data");
    if (prefToDisable != null) {
      prefToDisable.setEnabled(false);
      // Used to mark the data as already downloaded, matching the disabled branch of
      // updateDownloadPref.
      prefToDisable.setSummary(getString(R.string.settings_downloaded_summary));
    }
  }

  public void updateDownloadPref() {
    Preference downloadPreference = findPreference("download_data");

    if (downloadPreference != null) {
      boolean noActiveDict = MainActivity.hasNoActiveDictionary(getActivity());
      // Enabled only with an active dictionary and no download in progress.
      if (!noActiveDict && !DownloadService.isDownloading()) {
        // the preference should be enabled
        downloadPreference.setEnabled(true);
        downloadPreference.setSummary(getString(R.string.settings_download_summary));
        downloadPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference preference) {
            if (getActivity() instanceof MainActivity) {
              ((MainActivity) getActivity()).wasRequestedRecently();
            }
            return true;
          }
        });
      } else {
        // disable preference
        downloadPreference.setEnabled(false);
        downloadPreference.setSummary(getString(R.string.settings_downloaded_summary));
      }
    }
  }

  /**
   * The toolbar uses an 88dp end margin and a hidden search view, unlike the 16dp search layout.
   */
  protected void showSettingsToolbar() {
    //get back to the settings state
    ((MainActivity) getActivity()).hideOfflineBar();
    ((MainActivity) getActivity()).setDrawerIndicator(true);
    ((MainActivity) getActivity()).requestStoragePermission().setVisibility(View.GONE);
    ((MainActivity) getActivity()).setToolbarEndMargin((int)DisplayUtils.dpToPx(88));
    ((MainActivity) getActivity()).setToolbarTitleVisible(true);
    ((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
    ((MainActivity) getActivity()).showSettingsDialog().setVisibility(View.GONE);
    ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.VISIBLE);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before any findPreference call, which happens in onResume.
    addPreferencesFromResource(R.xml.settings);
    // Sets the field read by updateRedeemPref and updateWordDayPref.
    settings = DictionaryManager.getInstance(getContext());
    setHasOptionsMenu(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ((MainActivity) getActivity()).clearToolbarMenu();
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    updateCacheIndexPref();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Assumes a ListPreference; the value is set before the summary so getEntry returns the label
    // of the new value.
    ListPreference lp = (ListPreference) preference;
    lp.setValue((String) newValue);
    lp.setSummary(lp.getEntry());
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();

    showSettingsToolbar();

    updateDownloadPref();
    updateCacheIndexPref();
    updateWordDayPref();
    updateSharePref();
    updateRedeemPref();
    updateTranslatePref();
    bindThemePref();
    updateCheckForUpdatePref();

    // In dark theme, the list gets a black background and a 3px separator-coloured divider.
    if (BaseThemeActivity.isDarkTheme(getActivity())) {
      getListView().setBackgroundColor(Color.BLACK);
      getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
      getListView().setDividerHeight(3);
    }
  }
}
