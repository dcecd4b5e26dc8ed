/*
 * Plain preference whose getView recolors title and summary with theme colors read once in the
 * constructor, switching both to the hint color while the preference is disabled.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.BaseThemeActivity;
import com.fenlerel.msdict.viewer.R;

public class MSPreference extends Preference {
   private int titleColor;
   private int summaryColor;

    /**
     * Colors come from the theme of the given context at construction, so a later theme change is
     * only reflected by a new instance.
     */
    public MSPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        titleColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_title);
        summaryColor = BaseThemeActivity.getThemeAttr(context, R.attr.color_text_preference_summary);
    }

    /**
     * Runs on each bind; the inflated layout must contain TextViews with the android title and
     * summary ids, or the casts fail.
     */
    @Override
    public View getView(View convertView, ViewGroup parent) {
    	View view = super.getView(convertView, parent);
    	
    	View title = view.findViewById(android.R.id.title);
    	View summary = view.findViewById(android.R.id.summary);
    	((TextView)title).setTextColor(isEnabled() ? titleColor : BaseThemeActivity.getHintColor(getContext()));
    	((TextView)summary).setTextColor(isEnabled() ? summaryColor : BaseThemeActivity.getHintColor(getContext())); 
    	
    	return view;
    }
}
