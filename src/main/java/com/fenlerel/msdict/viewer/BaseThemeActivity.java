/*
 * Applies the user's stored colour theme to an activity before its views are created, and answers
 * theme questions for other screens. onCreate reads the "theme" preference and falls back to a
 * default, which it stores, when the preference is missing or when dark is chosen without access.
 * It passes the name to setThemeByName, which turns "auto" into "dark" or the edition's theme
 * according to system night mode and maps the name to a style resource. isDarkTheme, getHintColor
 * and mapColor are static so views outside this activity can match the same preference.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.support.AccessChecker;

public class BaseThemeActivity extends AppCompatActivity {

    /**
     * Resolves the attribute through the context's current theme, following references, and
     * returns the raw data word, which for a colour attribute is the colour itself.
     */
    public static int getThemeAttr(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Takes a 24-bit RGB value without alpha. In light mode every value passes through unchanged.
     * In dark mode only a few listed values change: 0xFFFFFF and 0xF0F0F0 become 0, 0 becomes
     * 0xFFFFFF and 0xF2F2F2 becomes 0xA3A3A3, while the other listed values and any unlisted one
     * come back unchanged.
     */
    public static long mapColor(boolean isDark, long color) {
        if (!isDark) {
            return color;
        }
        if (color == 0xD7E3BCL) {
            return 0xD7E3BCL;
        } else if (color == 0xF0F0F0L) {
            return 0L;
        } else if (color == 0xF2F2F2L) {
            return 0xA3A3A3L;
        } else if (color == 0xFAFAFAL) {
            return 0xFAFAFAL;
        } else if (color == 0x95C5D7L) {
            return 0x95C5D7L;
        } else if (color == 0xADD8E6L) {
            return 0xADD8E6L;
        } else if (color == 0xB8CCE4L) {
            return 0xB8CCE4L;
        } else if (color == 0xE0B0FFL) {
            return 0xE0B0FFL;
        } else if (color == 0xEEECE1L) {
            return 0x535352L;
        } else if (color == 0xFFFFFFL) {
            return 0L;
        } else if (color == 0L) {
            return 0xFFFFFFL;
        } else if (color == 0x365F91L) {
            return 0x365F91L;
        } else if (color == 0xCC0000L) {
            return 0xCC0000L;
        } else if (color == 0x0000FFL) {
            return 0x0000FFL;
        } else if (color == 0x660000L) {
            return 0x660000L;
        } else if (color == 0x769C3CL) {
            return 0x769C3CL;
        } else if (color == 0x802020L) {
            return 0x802020L;
        } else if (color == 0x804040L) {
            return 0x804040L;
        } else if (color == 0xC0504DL) {
            return 0xC0504DL;
        } else if (color == 0xE36C0AL) {
            return 0xE36C0AL;
        } else if (color == 0xF79646L) {
            return 0xF79646L;
        } else if (color == 0xFF0000L) {
            return 0xFF0000L;
        } else if (color == 0x202020L) {
            return 0x646464L;
        } else if (color == 0x404040L) {
            return 0x404040L;
        } else if (color == 0x5F497AL) {
            return 0x5F497AL;
        } else if (color == 0x632423L) {
            return 0xFA8E8CL;
        } else if (color == 0x800000L) {
            return 0x800000L;
        }
        return color;
    }

    /**
     * True only when the stored preference is exactly "auto"; a missing preference counts as not
     * auto.
     */
    private static boolean isAutoTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return "auto".equals(preferences.getString("theme", null));
    }

    /**
     * Reads the stored theme name and discards a dark choice when the access check fails. When
     * nothing is left it stores the default, so later reads of the preference agree with what was
     * applied.
     */
    private void getActivity2() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = preferences.getString("theme", null);
        if (!AccessChecker.isAccessAllowed(this) && isDarkTheme(this)) {
            theme = null;
        }
        // apply() updates the in-memory preferences at once, so isDarkTheme called right after in
        // onCreate already sees the stored default.
        if (theme == null) {
            theme = defaultTheme(this);
            SharedPreferences.Editor sp = preferences.edit();
            sp.putString("theme", theme);
            sp.apply();
        }
        // recreate is false because the activity is still being created here.
        setThemeByName(theme, false);
    }

    /**
     * Only "dark" paints the navigation bar opaque black; any other name leaves the window's
     * colour as it was.
     */
    private void applyNavBarColor(String theme) {
        Window window = getWindow();
        if ("dark".equals(theme) && window != null) {
            window.setNavigationBarColor(0xFF000000);
        }
    }

    /**
     * Edition checks are tried in order and the first match wins. The alternate editions use the
     * same names as their counterparts, and no match falls back to "blue-light".
     */
    public static String themeName(Context context) {
        if (MSDictApp.isBlueLightEdition(context)) {
            return "blue-light";
        } else if (MSDictApp.isBlueDarkEdition(context)) {
            return "blue-dark";
        } else if (MSDictApp.isOrangeEdition(context)) {
            return "orange";
        } else if (MSDictApp.isRedEdition(context)) {
            return "red";
        } else if (MSDictApp.isAltBlueLightEdition(context)) {
            return "blue-light";
        } else if (MSDictApp.isAltOrangeEdition(context)) {
            return "orange";
        } else if (MSDictApp.isAltRedEdition(context)) {
            return "red";
        }
        return "blue-light";
    }

    /**
     * The stored preference decides, not arg. While it is "auto", arg is ignored and the result is
     * "dark" in system night mode, otherwise the edition's theme. Any other stored value returns
     * arg unchanged.
     */
    private String resolveTheme(String arg) {
        String theme = arg;
        if (isAutoTheme(this)) {
            if (isSystemNight(this)) {
                theme = "dark";
            } else {
                theme = themeName(this);
            }
        }
        return theme;
    }

    /**
     * Users who pass the access check get "auto", which follows system night mode; others get
     * their edition's fixed theme.
     */
    public static String defaultTheme(Context context) {
        if (AccessChecker.isAccessAllowed(context)) {
            return "auto";
        } else {
            return themeName(context);
        }
    }


    /**
     * Dark when the stored name is "dark", or when it is "auto" and the system is in night mode;
     * for example, "auto" with night mode off gives false.
     */
    public static boolean isDarkTheme(Context context) {
        boolean isDarkOS = (isAutoTheme(context) && isSystemNight(context));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = preferences.getString("theme", null);
        return ("dark".equals(theme) || isDarkOS);
    }

    public static boolean isSystemNight(Context context) {
        // Only the night bits of uiMode are kept; an undefined night mode counts as day.
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            default:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
    }

    /**
     * Opaque ARGB colours: a dark grey on dark themes, a light grey otherwise.
     */
    public static int getHintColor(Context context) {
        if (isDarkTheme(context)) {
            return 0xff444444;
        }

        return 0xffcccccc;
    }

    /**
     * name must not be null unless the stored preference is "auto", because a switch on a null
     * String throws NullPointerException. A name that matches no case sets no style here.
     */
    public void setThemeByName(String name, boolean recreate) {
        String theme = resolveTheme(name);
        applyNavBarColor(theme);
        switch (theme) {
            case "blue-light":
                setTheme(R.style.Theme_MSDict_BlueLight);
                break;
            case "blue-dark":
                setTheme(R.style.Theme_MSDict_BlueDark);
                break;
            case "orange":
                setTheme(R.style.Theme_MSDict_Orange);
                break;
            case "red":
                setTheme(R.style.Theme_MSDict_Red);
                break;
            case "dark":
                setTheme(R.style.Theme_MSDict_Dark);
                break;
        }
        // Pass true when the activity is already running, so the new style reaches views that were
        // built with the old one.
        if (recreate)
            recreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate so it is in place when the window and views
        // are first created.
        getActivity2();
        // For dark themes a platform Material style is set after the named one.
        if (isDarkTheme(this)) {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }
        super.onCreate(savedInstanceState);
    }

}
