/*
 * Keeps the record of cross-promotion offers for sibling apps: which offers were accepted, the
 * offer now shown, the last accepted offer and the day its ad-free period ends. A lazily created
 * singleton loads this record on init. It reads an app-private file first, then a hidden .metaData
 * file on each storage volume, and saveState writes it back to all of these through an AES cipher
 * when one is available. Static checks combine config values, ad state, remaining trial days and
 * installed-package tests to decide whether an offer is due, accept it once its app is installed,
 * and report when an accepted app has since been removed.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.support.AdManager;

public class OfferState
{
    /**
     * Name of the copy kept in the app's private files directory; the copies on storage volumes
     * are located through getStateFile instead.
     */
    private static final String FILE_NAME = ".msOfferAppData";
    /**
     * Null until init runs, so the static due-checks that call getInstance() need init to have
     * been called first. Volatile so the double-checked locking in init publishes the object to
     * other threads.
     */
    private static volatile OfferState instance;
    private static long cacheTime;
    /**
     * Result of the latest refreshOfferFlag call: true when the last accepted offer's app is
     * installed.
     */
    private static boolean offerActive;
    private boolean officeAccepted;
    private boolean fileCommanderAccepted;
    private boolean quickPdfAccepted;
    private boolean translatorAccepted;
    private boolean mediaAccepted;
    /**
     * Day number, in TrialManager.currentDay() units, after which the ad-free period of lastOffer
     * ends; 0 after a reset.
     */
    private int expiryTime;

    // Stored as the string "null" when no offer is set
    private String currentOffer;

    // Used for detecting uninstallations of apps during the ad-free period
    private String lastOffer;
    /**
     * AES key derived in initCipher and used both to encrypt on save and to decrypt on load, so
     * both directions depend on the same derivation.
     */
    private SecretKeySpec key;
    /**
     * Stays null if AES can't be obtained; writeState and readState then use the plain file
     * stream.
     */
    private Cipher cipher;
    /**
     * Hidden directory name built from a hash of the package name; getStateFile places .metaData
     * inside it on each volume.
     */
    private String dataDirName;

    /**
     * Private so instances only come from init, which also loads the stored state.
     */
    private OfferState()
    {
    }

    public static OfferState getInstance()
    {
        return instance;
    }

    /**
     * Calculates a SHA1 hash and encodes it in URL-safe Base64 without wrapping
     */
    private String sha1Base64(String str)
    {
        MessageDigest md = null;
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e1)
        {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }
        try
        {
            // The ASCII bytes of the input feed the digest.
            md.update(str.getBytes("ASCII"));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        // The URL-safe alphabet avoids '/' and '+', which keeps the result usable as a directory
        // name in getStateFile.
        String retval = Base64.encodeToString(digest, 0x02 | 0x08 | 0x00);
        return retval;
    }

    /**
     * The unsynchronized check skips the lock once the singleton exists. The second check, inside
     * the lock, stops two threads that both saw null from each creating and loading an instance.
     */
    public static void init(Context context)
    {
        if (instance == null)
        {
            synchronized (OfferState.class)
            {
                if (instance == null)
                {
                    instance = new OfferState();
                    instance.load(context);
                }
            }
        }
    }

    /**
     * Serializes the fields in a fixed order that readState mirrors: office, file commander, media
     * and quick PDF flags, currentOffer, lastOffer, expiryTime, then translatorAccepted. Takes
     * ownership of fos and closes it, with any wrapping streams, before returning. Each write has
     * its own try block, so one failed write doesn't stop the later ones.
     */
    private void writeState(FileOutputStream fos)
    {
        OutputStream os = fos;

        if (cipher != null)
        {
            try
            {
                // Re-initialized on every write because the same Cipher object is shared with
                // readState, which leaves it in decrypt mode.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                os = new CipherOutputStream(fos, cipher);
            }
            catch (Throwable t)
            {
                // If the cipher can't be set up, the state is written unencrypted.
                os = fos;
            }
        }

        DataOutputStream dos = null;
        try
        {
            dos = new DataOutputStream(os);

            // Offer state
            try
            {
                dos.writeBoolean(officeAccepted);
            }
            catch (Exception e)
            {
            }
            try
            {
                dos.writeBoolean(fileCommanderAccepted);
            }
            catch (Exception e)
            {
            }
            try
            {
                dos.writeBoolean(mediaAccepted);
            }
            catch (Exception e)
            {
            }
            try
            {
                dos.writeBoolean(quickPdfAccepted);
            }
            catch (Exception e)
            {
            }
            try
            {
                // The setters store the string "null" in place of null, since writeUTF can't write
                // a null reference.
                dos.writeUTF(currentOffer);
            }
            catch (Exception e)
            {
            }
            try
            {
                dos.writeUTF(lastOffer);
            }
            catch (Exception e)
            {
            }
            try
            {
                dos.writeInt(expiryTime);
            }
            catch (Exception e)
            {
            }
            try
            {
                // Written last, so a file that ends just before this value still loads: readState
                // accepts end-of-file at this point.
                dos.writeBoolean(translatorAccepted);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            if (dos != null)
            {
                try
                {
                    // Closing dos also closes the cipher stream beneath it, which flushes the
                    // cipher's final block into fos.
                    dos.close();
                }
                catch (IOException e)
                {
                }
            }
            if (os != fos && os != null)
            {
                try
                {
                    os.close();
                }
                catch (IOException e)
                {
                }
            }
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * True only when ads are enabled and at least one of the five offers is due for the given
     * trial days. init runs first because every due-check reads the singleton.
     */
    public static boolean hasAvailableOffer(Context context, int remainingTrialDays)
    {
        init(context);
        boolean show_activation_scr = AdManager.isAdEnabled(context);

        // The offer list is read once and passed to each check, which tests it for its own key by
        // substring.
        String offerApps = AppConfig.getOfferApps();

        boolean res = show_activation_scr && (isOfficeOfferDue(context, offerApps, remainingTrialDays) || isFileCommanderOfferDue(context, offerApps, remainingTrialDays) || isQuickPdfOfferDue(context, offerApps, remainingTrialDays) || isTranslatorOfferDue(context, offerApps, remainingTrialDays) || isMediaOfferDue(context, offerApps, remainingTrialDays));

        return res;
    }

    /**
     * Reads the fields in writeState's order into this instance, each in its own try block, so
     * values read before a failure are kept. Closes fis and any wrapping stream before returning.
     */
    private boolean readState(Context context, FileInputStream fis)
    {
        // Starts true and each failed read sets it false. The final read sets it last: true on
        // end-of-file, false on any other error.
        boolean balanceActive = true;
        InputStream is = fis;

        if (cipher != null)
        {
            try
            {
                // Switched to decrypt mode here because writeState leaves the shared cipher in
                // encrypt mode.
                cipher.init(Cipher.DECRYPT_MODE, key);
                is = new CipherInputStream(fis, cipher);
            }
            catch (Throwable t)
            {
                is = fis;
            }
        }

        DataInputStream dis = null;
        try
        {
            dis = new DataInputStream(is);

            // Offer state
            try
            {
                officeAccepted = dis.readBoolean();
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                fileCommanderAccepted = dis.readBoolean();
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                mediaAccepted = dis.readBoolean();
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                quickPdfAccepted = dis.readBoolean();
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                // Passed save=false so loading never writes the state back while it is being read.
                setCurrentOffer(dis.readUTF(), false, context);
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                setLastOffer(dis.readUTF(), false, context);
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                expiryTime = dis.readInt();
            }
            catch (Exception e)
            {
                balanceActive = false;
            }

            try
            {
                translatorAccepted = dis.readBoolean();
            }
            catch (Exception e)
            {
                // A file ending just before translatorAccepted counts as valid, and the flag keeps
                // the value it already had.
                if (e instanceof EOFException)
                {
                    balanceActive = true;
                }
                else
                {
                    balanceActive = false;
                }
            }
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (IOException e)
                {
                }
            }
            if (is != fis && is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return balanceActive;
    }

    /**
     * Maps an offer key to the matching package check; a key not listed here yields false.
     */
    public static boolean isOfferInstalled(Context context, String offerName)
    {
        boolean isInstalled = false;

        switch (offerName)
        {
            case "office":
                isInstalled = isOfficeAppInstalled(context);
                break;
			case "file_commander":
                isInstalled = isFileManagerInstalled(context);
                break;
			case "translator":
                isInstalled = isTlenAppInstalled(context);
                break;
			case "quick_pdf_scanner":
                isInstalled = isScannerAppInstalled(context);
                break;
			case "media":
                isInstalled = isUbReaderAppInstalled(context);
                break;
        }

        return isInstalled;
    }

    /**
     * Due when the offer list contains "file_commander", its ad-free day count is positive, the
     * trial has -1 remaining days or more days left than that count, the offer hasn't been
     * accepted and no file manager package is installed. Example: with 30 ad-free days, 45
     * remaining days is due, 30 is not.
     */
    public static boolean isFileCommanderOfferDue(Context context,
                                                  String offerApps,
                                                  int remainingTrialDays)
    {
        return offerApps.contains("file_commander") && AppConfig.getAdFreeDaysFc() > 0 && (remainingTrialDays == -1 || remainingTrialDays > AppConfig.getAdFreeDaysFc()) && !getInstance().isFileCommanderAccepted() && !isFileManagerInstalled(context);
    }

    /**
     * Example: root "/sdcard" gains a slash, giving /sdcard/<dataDirName>/.metaData, while a root
     * already ending in '/' is used as it is. Needs initCipher to have set dataDirName.
     */
    private File getStateFile(Context context, String rootPath)
    {
        String separator = rootPath.endsWith("/") ? "" : "/";

        return new File(rootPath + separator + dataDirName + "/.metaData");
    }

    /**
     * Accepts only the offer currently stored, and only once its app is installed and the offer
     * wasn't accepted before. The setter marks it accepted, records lastOffer and the expiry day,
     * clears currentOffer and saves. On success the accepted-app-uninstall-logged preference is
     * set back to false.
     */
    public static boolean acceptOffer(Context context)
    {
        init(context);
        boolean offerAccepted = false;

        String currentOffer = getInstance().getCurrentOffer();
        // Returns false with no change when no offer is stored or its app isn't installed yet.
        if (currentOffer != null && isOfferInstalled(context, currentOffer))
        {
            switch (currentOffer)
            {
                case "office":
                    if (!getInstance().isOfficeAccepted())
                    {
                        getInstance().setOfficeAccepted(true, true, context);
                        MonetizationAnalytics.logEvent(context, "Offer_Accepted_Office");
                        offerAccepted = true;
                    }
                    break;
                case "file_commander":
                    if (!getInstance().isFileCommanderAccepted())
                    {
                        getInstance().setFileCommanderAccepted(true, true, context);
                        MonetizationAnalytics.logEvent(context, "Offer_Accepted_File_Commander");
                        offerAccepted = true;
                    }
                    break;
                case "quick_pdf_scanner":
                    if (!getInstance().isQuickPdfAccepted())
                    {
                        getInstance().setQuickPdfAccepted(true, true, context);
                        MonetizationAnalytics.logEvent(context, "Offer_Accepted_Quick_PDF");
                        offerAccepted = true;
                    }
                    break;
                case "translator":
                    if (!getInstance().isTranslatorAccepted())
                    {
                        getInstance().setTranslatorAccepted(true, true, context);
                        MonetizationAnalytics.logEvent(context, "Offer_Accepted_Translator");
                        offerAccepted = true;
                    }
                    break;
                case "media":
                    if (!getInstance().isMediaAccepted())
                    {
                        getInstance().setMediaAccepted(true, true, context);
                        MonetizationAnalytics.logEvent(context, "Offer_Accepted_Media");
                        offerAccepted = true;
                    }
                    break;
            }
        }
        if (offerAccepted)
        {
            resetUninstallLog(context);
        }
        return offerAccepted;
    }

    /**
     * Same rule as isFileCommanderOfferDue, using the Office ad-free days and Office packages.
     */
    public static boolean isOfficeOfferDue(Context context, String offerApps, int remainingTrialDays)
    {
        return offerApps.contains("office") && AppConfig.getAdFreeDaysOffice() > 0 && (remainingTrialDays == -1 || remainingTrialDays > AppConfig.getAdFreeDaysOffice()) && !getInstance().isOfficeAccepted() && !isOfficeAppInstalled(context);
    }

    /**
     * Returns the stored currentOffer if one is set. Otherwise it walks the '-'-separated offer
     * list in its configured order and returns the first entry whose offer is due, or null. The
     * choice is only returned, not stored. Example: list "media-office" with only Office due
     * yields "office".
     */
    public static String getActiveOffer(Context context)
    {
        String currentOffer = OfferState.getInstance().getCurrentOffer();
        if (currentOffer == null)
        {
            String offerApps = AppConfig.getOfferApps();
            String[] notInstalledOfferApps = null;

            if (!TextUtils.isEmpty(offerApps))
            {
                notInstalledOfferApps = offerApps.split("-");
            }

            TrialManager manager = TrialManager.getInstance();
            // An empty offer list or a missing TrialManager leaves currentOffer null.
            if (manager != null && notInstalledOfferApps != null)
            {
                int remainingTrialDays = manager.getRemainingDays();
                for (String notInstalledOfferApp : notInstalledOfferApps)
                {
                    if (notInstalledOfferApp.equals("translator") && isTranslatorOfferDue(context, offerApps, remainingTrialDays))
                    {
                        currentOffer = "translator";
                        break;
                    }
                    if (notInstalledOfferApp.equals("quick_pdf_scanner") && isQuickPdfOfferDue(context, offerApps, remainingTrialDays))
                    {
                        currentOffer = "quick_pdf_scanner";
                        break;
                    }
                    if (notInstalledOfferApp.equals("office") && isOfficeOfferDue(context, offerApps, remainingTrialDays))
                    {
                        currentOffer = "office";
                        break;
                    }
                    if (notInstalledOfferApp.equals("file_commander") && isFileCommanderOfferDue(context, offerApps, remainingTrialDays))
                    {
                        currentOffer = "file_commander";
                        break;
                    }
                    if (notInstalledOfferApp.equals("media") && isMediaOfferDue(context, offerApps, remainingTrialDays))
                    {
                        currentOffer = "media";
                        break;
                    }
                }
            }
        }

        return currentOffer;
    }

    /**
     * Same rule as isFileCommanderOfferDue, using the quick PDF ad-free days and scanner packages.
     */
    public static boolean isQuickPdfOfferDue(Context context, String offerApps, int remainingTrialDays)
    {
        return offerApps.contains("quick_pdf_scanner") && AppConfig.getAdFreeDaysQpdf() > 0 && (remainingTrialDays == -1 || remainingTrialDays > AppConfig.getAdFreeDaysQpdf()) && !getInstance().isQuickPdfAccepted() && !isScannerAppInstalled(context);
    }

    /**
     * False when TrialManager has no instance; otherwise delegates to hasAvailableOffer with its
     * remaining days.
     */
    public static boolean isOfferPending(Context context)
    {
        TrialManager manager = TrialManager.getInstance();
        if (manager != null)
        {
            int remainingTrialDays = manager.getRemainingDays();

            return hasAvailableOffer(context, remainingTrialDays);
        }
        else
        {
            return false;
        }
    }

    /**
     * Same rule as isFileCommanderOfferDue, using the translator ad-free days and package.
     */
    public static boolean isTranslatorOfferDue(Context context, String offerApps, int remainingTrialDays)
    {
        return offerApps.contains("translator") && AppConfig.getAdFreeDaysTranslator() > 0 && (remainingTrialDays == -1 || remainingTrialDays > AppConfig.getAdFreeDaysTranslator()) && !getInstance().isTranslatorAccepted() && !isTlenAppInstalled(context);
    }

    /**
     * True if any one of the file manager package variants is installed.
     */
    public static boolean isFileManagerInstalled(Context context)
    {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.dcm") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.mobiron") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.sonychina") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.fileman.maxwell");
    }

    /**
     * Same rule as isFileCommanderOfferDue, using the media ad-free days and reader package.
     */
    public static boolean isMediaOfferDue(Context context, String offerApps, int remainingTrialDays)
    {
        return offerApps.contains("media") && AppConfig.getAdFreeDaysMedia() > 0 && (remainingTrialDays == -1 || remainingTrialDays > AppConfig.getAdFreeDaysMedia()) && !getInstance().isMediaAccepted() && !isUbReaderAppInstalled(context);
    }

    public static boolean isOfficeAppInstalled(Context context)
    {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.office") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_registered") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.editor.office_with_reg");
    }

    public static boolean isScannerAppInstalled(Context context)
    {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscanner") || DeviceUtils.isPackageInstalled(context, "com.fenlerel.mobiscannerpro");
    }

    public static boolean isTlenAppInstalled(Context context)
    {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
    }

    public static boolean isUbReaderAppInstalled(Context context)
    {
        return DeviceUtils.isPackageInstalled(context, "com.fenlerel.ubreader_west");
    }

    /**
     * While an accepted offer's ad-free period runs, returns true if its app is still installed.
     * If the app is gone, logs it as uninstalled and returns false. With no accepted offer, or
     * once the period has expired, returns false without logging.
     */
    public static boolean notifyOfferIfNeeded(Context context)
    {
        init(context);
        String lastOffer = getInstance().getLastOffer();
        // Read before refreshOfferFlag, which only updates the static offerActive and leaves the
        // expiry untouched.
        boolean expired = getInstance().isExpired();

        boolean active = refreshOfferFlag(context);

        if (lastOffer != null && !expired && !active)
        {
            MonetizationAnalytics.logOfferUninstalled(context, lastOffer);
        }
        boolean notify = (lastOffer != null && !expired && active);
        return notify;
    }

    /**
     * Sets dataDirName and derives the AES key as the MD5 digest of a fixed string; MD5 gives 16
     * bytes, an AES-128 key. If the digest fails, the raw string bytes become the key.
     */
    private void initCipher(Context context)
    {
		// Built here, not in the constructor, because it needs the package name from a Context.
		dataDirName = "." + sha1Base64(context.getPackageName());
        byte[] encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
        try
        {
            encryptionKey = MessageDigest.getInstance("MD5").digest(encryptionKey);
            encryptionKey = (new SecretKeySpec(encryptionKey, "AES")).getEncoded();
        }
        catch (Throwable t)
        {
        }
        key = new SecretKeySpec(encryptionKey, "AES");

        try
        {
            // On failure cipher stays null and state is stored unencrypted.
            cipher = Cipher.getInstance("AES");
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        catch (NoSuchPaddingException e)
        {
        }
    }

    /**
     * With a null context nothing is read and all fields keep their Java defaults. When no source
     * yields valid state, all flags and offers are reset and the defaults are written to every
     * location.
     */
    private void load(Context context)
    {
        if (context == null)
        {
            return;
        }

        initCipher(context);
        if (!loadState(context))
        {
			officeAccepted = false;
			fileCommanderAccepted = false;
			quickPdfAccepted = false;
			mediaAccepted = false;
			translatorAccepted = false;

			setCurrentOffer(null, false, context);
			setLastOffer(null, false, context);
			expiryTime = 0;
			saveState(context);
		}
    }

    /**
     * Tries the private file first. Only if it is missing or reads as invalid does it try each
     * volume's .metaData file, stopping at the first valid one. A valid volume copy is not written
     * back to the private file here.
     */
    private boolean loadState(Context context)
    {
        boolean balanceActive = false;
        try
        {
            FileInputStream is = context.openFileInput(FILE_NAME);
            balanceActive = readState(context, is);
        }
        catch (FileNotFoundException e)
        {
        }

        if (!balanceActive)
        {
            for (Iterator<String> iter = StorageVolumes.getStorageVolumes(context, false).iterator(); iter.hasNext(); )
            {
                String rootPath = iter.next();
                File stateFile = getStateFile(context, rootPath);
                if (stateFile.exists())
                {
                    try
                    {
                        FileInputStream fis = new FileInputStream(stateFile);
                        balanceActive = readState(context, fis);
                        if (balanceActive)
                        {
                            break;
                        }
                    }
                    catch (FileNotFoundException e)
                    {
                    }
                }
            }
        }

        return balanceActive;
    }

    /**
     * Writes the current state to the private file and to every storage volume, creating the
     * hidden directory where needed. A location that can't be opened is skipped, so a save can
     * succeed in some places and not others.
     */
    private void saveState(Context context)
    {
        try
        {
            FileOutputStream os = context.openFileOutput(FILE_NAME, 0x0000);
            writeState(os);
        }
        catch (FileNotFoundException e)
        {
        }

        // Also write the data to each storage volume
        for (Iterator<String> iter = StorageVolumes.getStorageVolumes(context, false).iterator(); iter.hasNext(); )
        {
            String rootPath = iter.next();
            File stateFile = getStateFile(context, rootPath);
            File dataDir = stateFile.getParentFile();
            dataDir.mkdirs();
            // Deleting first means an old copy is gone even if opening the new file then fails.
            stateFile.delete();
            try
            {
                FileOutputStream os = new FileOutputStream(stateFile);
                writeState(os);
            }
            catch (FileNotFoundException e)
            {
            }
        }
    }

    private static boolean refreshOfferFlag(Context context)
    {
        String lastOffer = getInstance().getLastOffer();
        // False when no offer was accepted; otherwise whether that offer's app is installed now.
        offerActive = (lastOffer != null) && isOfferInstalled(context, lastOffer);

        return offerActive;
    }

    /**
     * Sets the accepted-app-uninstall-logged preference back to false; apply() writes it
     * asynchronously.
     */
    private static void resetUninstallLog(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("accepted-app-uninstall-logged", false);
        editor.apply();
    }

    /**
     * Stores null as the string "null", which getLastOffer maps back to null. With save=false the
     * caller decides when to persist, so several changes can share one saveState.
     */
    public void setLastOffer(String lastOffer, boolean save, Context context)
    {
        this.lastOffer = lastOffer == null ? "null" : lastOffer;
        if (save)
        {
            saveState(context);
        }
    }

    /**
     * Accepting records "file_commander" as lastOffer, sets expiry to today plus the file manager
     * ad-free days and clears currentOffer. Setting false only clears the flag. Example: day 100
     * with 30 ad-free days gives expiryTime 130.
     */
    public void setFileCommanderAccepted(boolean fileCommanderAccepted, boolean save, Context context)
    {
        this.fileCommanderAccepted = fileCommanderAccepted;
        if (fileCommanderAccepted)
        {
            this.setLastOffer("file_commander", false, context);
            expiryTime = TrialManager.currentDay() + AppConfig.getAdFreeDaysFc();
            setCurrentOffer(null, false, context);
        }
        if (save)
        {
            saveState(context);
        }
    }

    public String getLastOffer()
    {
        return "null".equals(lastOffer) ? null : lastOffer;
    }

    public void setCurrentOffer(String currentOffer, boolean save, Context context)
    {
        this.currentOffer = currentOffer == null ? "null" : currentOffer;
        if (save)
        {
            saveState(context);
        }
    }

    /**
     * Same steps as setFileCommanderAccepted, with "office" and the Office ad-free days.
     */
    public void setOfficeAccepted(boolean officeAccepted, boolean save, Context context)
    {
        this.officeAccepted = officeAccepted;
        if (officeAccepted)
        {
            this.setLastOffer("office", false, context);
            expiryTime = TrialManager.currentDay() + AppConfig.getAdFreeDaysOffice();
            setCurrentOffer(null, false, context);
        }
        if (save)
        {
            saveState(context);
        }
    }

    public int getExpiryTime()
    {
        return expiryTime;
    }

    /**
     * Same steps as setFileCommanderAccepted, with "quick_pdf_scanner" and the quick PDF ad-free
     * days.
     */
    public void setQuickPdfAccepted(boolean quickPdfAccepted, boolean save, Context context)
    {
        this.quickPdfAccepted = quickPdfAccepted;
        if (quickPdfAccepted)
        {
            this.setLastOffer("quick_pdf_scanner", false, context);
            expiryTime = TrialManager.currentDay() + AppConfig.getAdFreeDaysQpdf();
            setCurrentOffer(null, false, context);
        }
        if (save)
        {
            saveState(context);
        }
    }

    public String getCurrentOffer()
    {
        return "null".equals(currentOffer) ? null : currentOffer;
    }

    /**
     * Same steps as setFileCommanderAccepted, with "translator" and the translator ad-free days.
     */
    public void setTranslatorAccepted(boolean translatorAccepted, boolean save, Context context)
    {
        this.translatorAccepted = translatorAccepted;
        if (translatorAccepted)
        {
            this.setLastOffer("translator", false, context);
            expiryTime = TrialManager.currentDay() + AppConfig.getAdFreeDaysTranslator();
            setCurrentOffer(null, false, context);
        }
        if (save)
        {
            saveState(context);
        }
    }

    /**
     * Same steps as setFileCommanderAccepted, with "media" and the media ad-free days.
     */
    public void setMediaAccepted(boolean mediaAccepted, boolean save, Context context)
    {
        this.mediaAccepted = mediaAccepted;
        if (mediaAccepted)
        {
            this.setLastOffer("media", false, context);
            expiryTime = TrialManager.currentDay() + AppConfig.getAdFreeDaysMedia();
            setCurrentOffer(null, false, context);
        }
        if (save)
        {
            saveState(context);
        }
    }

    /**
     * False when nothing was accepted. With expiryTime 130, day 130 is still inside the period and
     * day 131 is expired.
     */
    public boolean isExpired()
    {
        int expiryTime = getExpiryTime();
        return getLastOffer() != null && TrialManager.currentDay() > expiryTime;
    }

    public boolean isOfficeAccepted()
    {
        return officeAccepted;
    }

    public boolean isFileCommanderAccepted()
    {
        return fileCommanderAccepted;
    }

    public boolean isQuickPdfAccepted()
    {
        return quickPdfAccepted;
    }

    public boolean isTranslatorAccepted()
    {
        return translatorAccepted;
    }

    public boolean isMediaAccepted()
    {
        return mediaAccepted;
    }
}
