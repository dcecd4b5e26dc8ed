/*
 * Shows a theme ListPreference as a dialog of custom rows, each with a colour icon, a radio button
 * and an optional label. Picking a row writes its entry value under "theme" in the default
 * SharedPreferences, calls the change listener and closes the dialog. onPrepareDialogBuilder must
 * run before the adapter is built. It strips the automatic and dark entries when AccessChecker
 * denies access, then snapshots the entry values that the adapter reads. Row positions therefore
 * mean different themes depending on access, and colorForIndex and themeIndex follow that layout.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BaseThemeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemesListPreference extends ListPreference {
    private Context context;
    /**
     * Snapshot of the possibly filtered entry values, taken in onPrepareDialogBuilder. The
     * adapter's count and clicks read this copy.
     */
    private CharSequence []entryValues;
    private ThemeAdapter adapter;
    private SharedPreferences prefs;
    /**
     * One editor created in the constructor and shared by every row click. Each click commits it
     * at once.
     */
    private SharedPreferences.Editor editor;
    private LayoutInflater inflater;
    private int titleColor;
    private int summaryColor;

    public ThemesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.editor = this.prefs.edit();
        this.titleColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_title);
        this.summaryColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_summary);
    }

    private static class ViewHolder {
        TextView text;
        RadioButton radio;
        ImageView icon;
    }

    /**
     * Builds one row per entry in the snapshot. A row's item and item id are both its position.
     */
    private class ThemeAdapter extends BaseAdapter {
        private Context context;
        /**
         * Position to the radio button last bound for it. The radio click handler walks this map
         * to leave only the clicked position checked.
         */
        private HashMap<Integer, RadioButton> radioButtons;
        private String currentTheme;

        public ThemeAdapter(Context context, String currentTheme) {
            this.context = context;
            this.currentTheme = currentTheme;
            this.radioButtons = new HashMap<>();
        }

        public int getCount() {
            return ThemesListPreference.this.entryValues.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored as the recycled view's tag. The tag is set at the end of
         * this method, so every view handed back to this adapter already carries one.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            final ViewHolder holder;
            if (convertView == null) {
                v = ThemesListPreference.this.inflater.inflate(R.layout.theme_choice_item, parent, false);
                holder = new ViewHolder();
                holder.icon = v.findViewById(R.id.imageThemeIcon);
                holder.radio = v.findViewById(R.id.radioThemeChoice);
                holder.text = v.findViewById(R.id.text);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            final String value = ThemesListPreference.this.entryValues[position].toString();
            // The position becomes the radio's id and its key in radioButtons, so the click
            // handler can match radios to rows.
            holder.radio.setId(position);
            this.radioButtons.put(position, holder.radio);
            // When no theme is saved yet, the checked state is left untouched, so a recycled radio
            // keeps whatever state it had.
            if (!TextUtils.isEmpty(this.currentTheme)) {
                if (this.currentTheme.equals(value)) {
                    holder.radio.setChecked(true);
                } else {
                    holder.radio.setChecked(false);
                }
            }

            // Tapping the radio itself also updates the other visible radios before closing.
            // Tapping elsewhere in the row goes to the row listener below, which skips that step.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String val = ThemesListPreference.this.entryValues[position].toString();

                    // do in onclick: save preference
                    ThemesListPreference.this.editor.putString("theme", val);
                    // commit writes synchronously, so the new theme is stored before the listener
                    // runs and the dialog closes.
                    ThemesListPreference.this.editor.commit();

                    // check the right radiobutton
                    Iterator<Map.Entry<Integer, RadioButton>> iterator = ThemeAdapter.this.radioButtons.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Map.Entry<Integer, RadioButton> pairs = (Map.Entry<Integer, RadioButton>)iterator.next();
                        int pos = pairs.getKey();
                        RadioButton radio = pairs.getValue();
                        radio.setChecked(pos == position);
                    }

                    // The listener's return value is not checked; the value has already been
                    // saved.
                    ThemesListPreference.this.callChangeListener(val);
                    Dialog dialog = ThemesListPreference.this.getDialog();
                    dialog.dismiss();
                }
            });

            // set image
            if (AccessChecker.isAccessAllowed(this.context) && position == 0) {
                if (BaseThemeActivity.isDarkTheme(this.context)) {
                    holder.icon.setImageResource(R.color.color_brown_7);
                } else {
                    holder.icon.setImageResource(ThemesListPreference.this.colorForIndex(ThemesListPreference.themeIndex(this.context)));
                }
            } else {
                holder.icon.setImageResource(ThemesListPreference.this.colorForIndex(position));
            }

            // set text
            if (position == 1 && AccessChecker.isAccessAllowed(ThemesListPreference.this.context)) {
                holder.text.setText(this.context.getString(R.string.night_mode));
            } else if (position == 0 && AccessChecker.isAccessAllowed(ThemesListPreference.this.context)) {
                holder.text.setText(this.context.getString(R.string.auto));
            } else {
                holder.text.setText("");
            }

            // setOnclick (for the whole widget)
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String val = ThemesListPreference.this.entryValues[position].toString();

                    // do in onclick: save preference
                    ThemesListPreference.this.editor.putString("theme", val);
                    ThemesListPreference.this.editor.commit();

                    ThemesListPreference.this.callChangeListener(val);
                    Dialog dialog = ThemesListPreference.this.getDialog();
                    dialog.dismiss();
                }
            });

            v.setTag(holder);
            return v;
        }
    }

    /**
     * Maps a row position to a colour resource. With access, the positions are 0 automatic (result
     * 0), 1 night (brown_7) and 2 to 5 the four colours, so index 4 gives orange_1. Without
     * access, the two leading rows are gone, so the index goes straight into the array, 0 to 3,
     * and index 2 also gives orange_1.
     */
    private int colorForIndex(int index) {
        int res = 0;
        int[] colors = new int[] {R.color.color_blue_15,
                                  R.color.color_blue_14,
                                  R.color.color_orange_1,
                                  R.color.color_red_2};

        if (AccessChecker.isAccessAllowed(this.context)) {
            switch (index) {
            case 1:
                res = R.color.color_brown_7;
                break;
            case 2:
                res = R.color.color_blue_15;
                break;
            case 3:
                res = R.color.color_blue_14;
                break;
            case 4:
                res = R.color.color_orange_1;
                break;
            case 5:
                res = R.color.color_red_2;
                break;
            default:
                break;
            }
        } else {
            res = colors[index];
        }
        return res;
    }

    /**
     * Without access, keeps only the entry values that differ from the theme_dark and theme_auto
     * strings, in their original order. Running it again on a list it has already filtered changes
     * nothing.
     */
    private void removeThemeEntries() {
        // remove automatic and dark themes entries
        CharSequence []entries = Arrays.copyOf(this.getEntryValues(), this.getEntryValues().length);
        if (!AccessChecker.isAccessAllowed(this.context)) {
            ArrayList<CharSequence> values = new ArrayList<>();
            for (CharSequence element : entries) {
                if (!this.context.getString(R.string.theme_dark).equals(element) &&
                    !this.context.getString(R.string.theme_auto).equals(element)) {
                    values.add(element);
                }
            }
            this.setEntryValues(values.toArray(new CharSequence[values.size()]));
        }
    }

    /**
     * Gives the row position of a named theme in the list shown with access, 2 to 5. Any other
     * name gives -1.
     */
    private static int themeIndex(final Context context) {
        int index = -1;
        switch (BaseThemeActivity.themeName(context)) {
        case "blue-dark":
            index = 2;
            break;
        case "blue-light":
            index = 3;
            break;
        case "orange":
            index = 4;
            break;
        case "red":
            index = 5;
            break;
        }

        return index;
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);

        TextView title = view.findViewById(android.R.id.title);
        TextView summary = view.findViewById(android.R.id.summary);

        title.setTextColor(isEnabled() ? this.titleColor
                                       : BaseThemeActivity
                                               .getHintColor(getContext()));

        summary.setTextColor(isEnabled() ? this.summaryColor
                                         : BaseThemeActivity
                                                 .getHintColor(getContext()));
        return view;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Filtering must come before the snapshot, or the adapter would count and index the
        // removed entries.
        this.removeThemeEntries();
        this.entryValues = Arrays.copyOf(this.getEntryValues(), this.getEntryValues().length);
        
        // Reads the same default preferences and key that the row clicks write, so the matching
        // radio starts out checked.
        String value = PreferenceManager.getDefaultSharedPreferences(this.context).getString("theme", null);

        adapter = new ThemeAdapter(this.context, value);
        // The builder's click listener does nothing, because each row sets its own click listeners
        // in getView.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // remove any bottom buttons
        builder.setPositiveButton(null, null);
    }
}
