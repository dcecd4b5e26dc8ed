/*
 * Shows a list preference whose dialog lets the user pick one installed package to handle the TTT
 * feature. Each time the dialog is built, onPrepareDialogBuilder calls loadDictionaries. That
 * method queries TTT receivers, keeps those whose package also has a TTT provider, and fills the
 * entries, values and resolveInfos in the same order. The dialog works on copies of these arrays,
 * which get one extra "more dictionaries" row when AppConfig.isDefaultVisible() is true, and
 * DictAdapter renders the rows from those copies. Picking a row writes its package under
 * "ttt_dict_package" in the default shared preferences, notifies the change listener and dismisses
 * the dialog; the extra row calls MoreDictsListener instead.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.viewer.BaseThemeActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This custom preference will be shown in settings to choose the external dictionary that will be triggered by the TTT feature
 */
public class DictChoiceListPreference extends ListPreference {

	private Context context;
	/**
	 * Dialog copies of the entries and values, possibly with the "more dictionaries" item
	 * appended; DictAdapter indexes both by row position, so they must stay the same length.
	 */
	private CharSequence[] dialogEntries;
	private CharSequence[] dialogEntryValues;
	private MoreDictsListener moreDictsListener;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Resolve infos in the same order as the entries, used for row icons; positions past its end
	 * get the more-dictionaries icon.
	 */
	private List<ResolveInfo> resolveInfos;
	private LayoutInflater inflater;
	private ArrayList<RadioButton> radioButtons;
	/**
	 * Theme colors read once in the constructor and applied in getView while the preference is
	 * enabled.
	 */
	private int titleColor;
	private int summaryColor;
	private DictAdapter adapter;

	public DictChoiceListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		radioButtons = new ArrayList<RadioButton>();

		prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		prefsEditor = prefs.edit();
		titleColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_title);
		summaryColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_summary);
	}

	/**
	 * Rebuilds entries, entry values and resolveInfos from the current TTT receivers, then selects
	 * the package stored in TapToTranslateSettings.
	 */
	private void loadDictionaries() {
		CharSequence[] entries;
		CharSequence[] entryValues;
		List<ResolveInfo> activities;

		final PackageManager pm = this.context.getPackageManager();

		activities = TTTReceiver.queryTttReceivers(this.context);

		// Drops receivers whose package has no TTT provider. After a removal, i is decremented so
		// the element shifted into slot i is checked too; for example, with [A, B, C] and A
		// removed at i = 0, i goes to -1, then 0, and B is tested next.
		for (int i = 0; i < activities.size(); i++) {
			ResolveInfo activity = activities.get(i);
			String packageName = activity.activityInfo.packageName;
			boolean hasEntryProvider = TTTProvider.hasTttInPackage(context, packageName);
			if (!hasEntryProvider) {
				activities.remove(activity);
				i--;
			}
		}

		entries = new CharSequence[activities.size()];
		entryValues = new String[activities.size()];

		// Label and package name share an index, so entries[i] and entryValues[i] describe the
		// same activity.
		for (int i = 0; i < activities.size(); i++) {
			ResolveInfo activity = activities.get(i);
			entries[i] = activity.loadLabel(pm);
			entryValues[i] = activity.activityInfo.packageName;
		}

		setEntryValues(entryValues);
		setEntries(entries);
		setResolveInfos(activities);


		// Marks the package saved in TapToTranslateSettings as the current value so the list
		// reflects the stored choice.
		setValue(TapToTranslateSettings.getInstance().getPackageName());
	}

	public void setMoreDictsListener(MoreDictsListener mdListener) {
		moreDictsListener = mdListener;
	}

	public void setResolveInfos(List<ResolveInfo> list) {
		resolveInfos = list;
	}
	
	/**
	 * Recolors title and summary on each bind: theme colors when enabled, the hint color when
	 * disabled.
	 */
	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		View title = view.findViewById(android.R.id.title);
		View summary = view.findViewById(android.R.id.summary);
		((TextView) title).setTextColor(isEnabled() ? titleColor : BaseThemeActivity.getHintColor(getContext()));
		((TextView) summary).setTextColor(isEnabled() ? summaryColor : BaseThemeActivity.getHintColor(getContext()));

		return view;
	}
	
	/**
	 * Builds the dialog from a fresh dictionary scan, so packages installed or removed since the
	 * last opening are reflected.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		loadDictionaries();
		// When isDefaultVisible is true, a label is appended to both arrays as the last row; for
		// example, 3 dictionaries give 4 rows, with row 3 being "more dictionaries". Its value is
		// the label string, not a package.
		if (AppConfig.isDefaultVisible()) {
			dialogEntries = Arrays.copyOf(getEntries(), getEntries().length + 1);
			dialogEntries[dialogEntries.length - 1] = context.getString(R.string.btn_more_dicts);
			dialogEntryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length + 1);
			dialogEntryValues[dialogEntryValues.length - 1] = context.getString(R.string.btn_more_dicts);
		} else {
			dialogEntries = Arrays.copyOf(getEntries(), getEntries().length);
			dialogEntryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);
		}

		if (dialogEntries == null || dialogEntryValues == null || dialogEntries.length != dialogEntryValues.length) {
			throw new IllegalStateException("ListPreference requires an _entries array and an _entryValues array which are both the same length");
		}
		
		// The adapter is only installed when TapToTranslateSettings yields an instance after
		// initialize.
		TapToTranslateSettings.initialize(context);
		if (TapToTranslateSettings.getInstance() != null) {
			String selectedPackage = TapToTranslateSettings.getInstance().getPackageName();
			adapter = new DictAdapter(context, selectedPackage);
			// The builder's item listener is empty because each row view sets its own click
			// listeners in DictAdapter.getView.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// Removes the positive button, so a choice is committed only by tapping a row or its
			// radio button.
			builder.setPositiveButton(null, null);
		}
	}

	/**
	 * Renders dialog rows from dialogEntries, dialogEntryValues and resolveInfos, which must be
	 * filled before the adapter is used. It remembers the radio button shown at each position so
	 * that only one stays checked.
	 */
	private class DictAdapter extends BaseAdapter {
		private Context context;
		private String selectedPackage;
		private HashMap<Integer, RadioButton> radioButtonsByPosition;

		public DictAdapter(Context context, String selectedPackage) {
			this.context = context;
			this.selectedPackage = selectedPackage;
			this.radioButtonsByPosition = new HashMap<Integer, RadioButton>();
		}

		/**
		 * Outside multi-pane layouts, names longer than 20 characters are cut to their first 18
		 * plus "..", so a 25-character name becomes 20 characters.
		 */
		private String getDisplayName(int position) {
			String displayName = (String) dialogEntries[position];
			if (isMultiPaneLayout(context) == false && !TextUtils.isEmpty(displayName) && displayName.length() > 20)
				displayName = displayName.substring(0, 18) + ".."; // short name

			return displayName;
		}

		/**
		 * Reads the multi_pane_layout boolean resource, whose value depends on the resource
		 * configuration.
		 */
		public boolean isMultiPaneLayout(Context context) {
			return context.getResources().getBoolean(R.bool.multi_pane_layout);
		}
		
		@Override
		public int getCount() {
			return dialogEntries.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position; the adapter holds no separate item objects.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its views are looked up once; a recycled row reuses the
			// holder stored as its tag at the end of this method.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dict_choice_item, parent, false);

				holder = new ViewHolder();
				holder.iconView = convertView.findViewById(R.id.imageDictIcon);
				holder.nameView = convertView.findViewById(R.id.textDictName);
				holder.radioView = convertView.findViewById(R.id.radioDictionaryChoice);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String dictPackage = dialogEntryValues[position].toString();
			Drawable dictIcon = null;
			// Icon lookup by position relies on resolveInfos matching the entry order; the
			// appended last row has no resolve info and uses a bundled drawable.
			if (position < resolveInfos.size()) {
				final PackageManager pm = context.getPackageManager();
				dictIcon = resolveInfos.get(position).loadIcon(pm);
			} else {
				Resources res = context.getResources();
				dictIcon = res.getDrawable(R.drawable.more_dictionaries_settings);
			}

			holder.nameView.setText(getDisplayName(position));

			// the last entry is the "more dictionaries" item and has no radio button
			if (position >= (dialogEntries.length - 1) && AppConfig.isDefaultVisible()) {
				holder.radioView.setVisibility(View.GONE);
			} else {
				holder.radioView.setVisibility(View.VISIBLE);
				// Setting the radio id to the position and recording the button in
				// radioButtonsByPosition lets a click uncheck the buttons at the other positions.
				holder.radioView.setId(position);

				radioButtonsByPosition.put(position, holder.radioView);

				// With no saved package, the radio's checked state is left as it is.
				if (!TextUtils.isEmpty(selectedPackage)) {
					if (selectedPackage.equals(dictPackage)) {
						holder.radioView.setChecked(true);
					} else {
						holder.radioView.setChecked(false);
					}
				}

				holder.radioView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Saves the chosen package with commit, so the write has finished before
						// the change listener runs and the dialog closes.
						final String checkedDict = dialogEntryValues[position].toString();
						prefsEditor.putString("ttt_dict_package", checkedDict);
						prefsEditor.commit();
						// Only radio buttons bound so far are in the map; each one ends up checked
						// only if it belongs to the clicked position.
						Iterator<Map.Entry<Integer, RadioButton>> iter = radioButtonsByPosition.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<Integer, RadioButton> entry = iter.next();
							final int radioPosition = entry.getKey();
							final RadioButton radioButton = entry.getValue();
							radioButton.setChecked(radioPosition == position);
						}

						callChangeListener(checkedDict);
						getDialog().dismiss();
					}
				});
				radioButtons.add(holder.radioView);
			}
			holder.iconView.setImageDrawable(dictIcon);
			// The whole row is also clickable, so tapping the name or icon does the same as
			// tapping the radio button.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Every dictionary row stores its package; the appended last row opens the
					// more-dictionaries flow and logs an analytics event instead.
					if (position < (dialogEntries.length - 1) || !AppConfig.isDefaultVisible()) {
						final String checkedDict = dialogEntryValues[position].toString();
						prefsEditor.putString("ttt_dict_package", checkedDict);
						prefsEditor.commit();
						callChangeListener(checkedDict);
					} else {
						if (moreDictsListener != null)
							moreDictsListener.onMoreDictsRequested();
						MonetizationAnalytics.logEvent(context, "TTT_Settings_More_Dicts");
					}

					getDialog().dismiss();
				}
			});
			convertView.setTag(holder);
			return convertView;
		}
	}

	/**
	 * Caches the views of one row so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView iconView;
		TextView nameView;
		RadioButton radioView;
	}

	/**
	 * Implemented by the host to react when the user taps the more-dictionaries row.
	 */
	public static interface MoreDictsListener {
		public void onMoreDictsRequested();
	}
}
