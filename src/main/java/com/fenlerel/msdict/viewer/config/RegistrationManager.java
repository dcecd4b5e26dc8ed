/*
 * Decides whether a feature is allowed. A premium purchase or unlocked edition is checked first,
 * then the license entries held by RegistrationStore, then trial activation, and the store is
 * saved on disk in two places. getInstance creates the shared instance. The constructor gives the
 * store the app id and uses the dictionary count as trial length, then loads the saved data.
 * Loading prefers the app-private ".reginfo" file and falls back to a per-version file on external
 * storage, while saving writes both whenever the store is dirty. The device id is created on first
 * request from the telephony id, the Wi-Fi MAC or random numbers, stored once and saved.
 */
package com.fenlerel.msdict.viewer.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.fenlerel.billing.Billing;
import com.fenlerel.common.AppConstants;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class RegistrationManager extends RegistrationStore
{
    public interface RegistrationListener
    {
        public void onRegistrationChanged();
    }

    /**
     * A screen whose content depends on the registration state; it is refreshed when that changes.
     */
    public static abstract class AbstractAuBaseFragment extends androidx.fragment.app.Fragment
    {
        public abstract void refresh();
    }

    /**
     * Holds the shared instance created by getInstance. fetchDeviceId does not use it.
     */
    protected static RegistrationManager theManager = null;

    Context context;

    protected RegistrationManager(Context context)
    {
        // The store's trial length is the dictionary count, so with 3 dictionaries a new entry
        // expires 3 days after it is created.
        super(AppConstants.APP_ID, DictionaryManager.getInstance(context).getDictionaryCount());
        // Keeps the application context rather than the one passed in, so the long-lived instance
        // holds no caller context.
        this.context = context.getApplicationContext();
        loadRegistration();
    }

    public static RegistrationManager getInstance(Context context)
    {
        if (theManager == null)
        {
            theManager = new RegistrationManager(context);
            theManager.loadRegistration();
        }

        return theManager;
    }

    /**
     * Builds a separate manager on each call, which reads the files anew. A newly generated id is
     * saved to disk but not placed into an existing shared instance.
     */
    public static String fetchDeviceId(Context context) {
        RegistrationManager rm = new RegistrationManager(context);
        return rm.getDeviceId();
    }


    /**
     * Keeps only ASCII digits, for example "0A:1B" gives "01".
     */
    private static String digitsOnly(String s) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch <= '9' && ch >= '0')
                sb.append(ch);
        }

        return sb.toString();
    }

    /**
     * The path is <external storage>/Android/data/.<package>/<versionCode>, so each version code
     * reads and writes its own fallback file. Throws NameNotFoundException if the package info
     * cannot be found.
     */
    static File getRegistrationFile(Context context) throws PackageManager.NameNotFoundException {
        File sddir = Environment.getExternalStorageDirectory();
        String filename = "/Android/data/." + context.getPackageName();
        File file = new File(sddir, filename);
        file.mkdirs();

        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
        filename = "" + pi.versionCode; //$NON-NLS-1$

        file = new File(file, filename);
        return file;
    }

    /**
     * Tries the telephony id, then the Wi-Fi MAC, keeping only their digits. Failing both, it
     * returns two random values from 0 to 65534 joined by a hyphen, such as "1234-567".
     */
    String generateDeviceId() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            String deviceId = tm.getDeviceId();

            if (deviceId != null)
            {
                String s = digitsOnly(deviceId);
                return s;
            }
        }

        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            WifiInfo info = wm.getConnectionInfo();
            String deviceId = info.getMacAddress();

            if (deviceId != null)
            {
                String s = digitsOnly(deviceId);
                return s;
            }
        }

        Random r = new Random(); // fallback when no hardware id is available
        return ""+r.nextInt(0xffff)+"-"+r.nextInt(0xffff);
    }

    /**
     * Premium and unlocked editions return early without touching the store. Otherwise the store
     * check may create a new entry, which is saved before the trial activation fallback is
     * consulted.
     */
    @Override
    public boolean isAllowed(int code, int level)
    {
        if (Billing.isPremiumUser(context))
            return true;

        if (MSDictApp.isUnlockedEdition(context))
            return true;

        boolean ok = super.isAllowed(code, level);

        // save registration info ..
        saveRegistration();

        if (!ok) {
            TrialManager trialmngr = TrialManager.getInstance();
            ok = trialmngr != null && trialmngr.isActivated();
        }

        return ok;
    }

    /**
     * Generates the id only while none is stored, which keeps setDeviceId's rule that it is set
     * once.
     */
    @Override
    public String getDeviceId()
    {
        String deviceId = super.getDeviceId();
        if (deviceId != null)
            return deviceId;

        deviceId = generateDeviceId();

        super.setDeviceId(deviceId);

        saveRegistration();

        return deviceId;
    }

    /**
     * The external file is read only when opening or reading the private file throws IOException.
     * Because load() swallows its own read errors, a truncated private file still ends the search.
     */
    protected void loadRegistration()
    {
        try
        {
            FileInputStream in = context.openFileInput(".reginfo");
            load(in);
            in.close();
            return;
        }
        catch (IOException e1)
        {
        }

        try
        {
            FileInputStream in = new FileInputStream(getRegistrationFile(context));
            load(in);
            in.close();
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Both copies are written from the same state even though the first save() clears dirty,
     * because the check is made once at entry. Each failure is ignored separately.
     */
    public void saveRegistration()
    {
        if (!isDirty())
            return;

        try
        {
            FileOutputStream o = context.openFileOutput(".reginfo", 0);
            try {
                save(o);
            } finally {
                o.close();
            }
        }
        catch (IOException e1)
        {
        }

        try
        {
            FileOutputStream o = new FileOutputStream(getRegistrationFile(context));
            try {
                save(o);
            } finally {
                o.close();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Returns 365 for the free tier, otherwise the trial manager's remaining days, otherwise the
     * dictionary count used as trial length.
     */
    public int getTrialDays() {
        if (DictionaryManager.getInstance(context).isFreeTier())
            return 365;

        TrialManager trialmngr = TrialManager.getInstance();
        if (trialmngr != null)
            return trialmngr.getRemainingDays();
        else
            return DictionaryManager.getInstance(context).getDictionaryCount();
    }
}
