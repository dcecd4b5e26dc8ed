/*
 * Hosts an android.preference screen inside an androidx Fragment by building its own ListView and
 * binding the inflated screen to it. The PreferenceManager is created in onCreate, so
 * addPreferencesFromResource works only after that. The screen and the list can arrive in either
 * order, and bindPreferences attaches them once both exist. onDestroyView drops the list but keeps
 * the screen, so a recreated view is bound to the same screen.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * An androidx Fragment that shows an android.preference screen in a list, as the framework's
 * PreferenceFragment does. Preferences are stored in the default shared preferences.
 */
public abstract class BasePreferenceFragment extends Fragment {

    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    /** Inflates the XML screen into the current one (or a new one). */
    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    private void bindPreferences() {
        // Either half may be missing here: the screen before addPreferencesFromResource, the list
        // before onCreateView or after onDestroyView.
        if (preferenceScreen != null && listView != null)
            preferenceScreen.bind(listView);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        // Null until a resource has been inflated, so callers must check the result.
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    public ListView getListView() {
        return listView;
    }
}
