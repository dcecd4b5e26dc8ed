package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The toolbar search field: an AppCompat SearchView that knows the searching activity, the
 * language typed in (given to the keyboard as a hint) and carries a camera button for text
 * capture.
 */
public class SearchView extends androidx.appcompat.widget.SearchView {

    private ImageView cameraButton;

    public SearchView(Context context) {
        super(context);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setIconifiedByDefault(false);
        cameraButton = new ImageView(context);
        cameraButton.setImageResource(android.R.drawable.ic_menu_camera);
        cameraButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        // In the search bar, beside the query field: after the bar itself it gets no width.
        ((LinearLayout) findViewById(androidx.appcompat.R.id.search_bar)).addView(cameraButton, lp);
    }

    /** Suggestions come from the searchable configuration of this activity. */
    public void setSearchActivity(Activity activity) {
        SearchManager manager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        if (manager != null)
            setSearchableInfo(manager.getSearchableInfo(activity.getComponentName()));
    }

    public void setLanguage(String language) {
        EditText text = getQueryField();
        if (text != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setImeHintLocales(TextUtils.isEmpty(language) ? null
                    : new LocaleList(new Locale(language)));
        }
    }

    /** A listener shows the camera button; null hides it. */
    public void setOnCameraClickListener(View.OnClickListener listener) {
        cameraButton.setOnClickListener(listener);
        cameraButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    public void clearText() {
        setQuery("", false);
    }

    private EditText getQueryField() {
        View v = findViewById(androidx.appcompat.R.id.search_src_text);
        return v instanceof EditText ? (EditText) v : null;
    }
}
