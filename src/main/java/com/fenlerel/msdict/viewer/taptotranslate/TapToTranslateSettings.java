/*
 * Keeps one process-wide tap-to-translate record (allowed flag, owning package, entry type,
 * refresh flag), written with DataOutputStream through an AES cipher into an app-private file and
 * into a hidden file on each storage volume. initialize builds the singleton only when the
 * permission and availability checks pass, and getInstance returns null until then. setupState
 * derives the key, then loads the record from the first volume copy that reads fully, or else
 * writes defaults. Setters change the fields in memory and, when asked, rewrite every copy through
 * saveAll.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.StorageVolumes;
import com.fenlerel.msdict.support.AccessChecker;
import com.fenlerel.msdict.viewer.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class TapToTranslateSettings
{
    /**
     * Set once by initialize under the class lock; volatile lets the unlocked first check in
     * initialize and getInstance see a fully set-up object.
     */
    private static volatile TapToTranslateSettings instance;

    public static TapToTranslateSettings getInstance()
    {
        return instance;
    }

    /**
     * Writes the fields in the fixed order boolean, UTF, UTF, boolean, which readSettings must
     * mirror. Each field write swallows its own failure so later fields are still attempted, and
     * out is closed on every path.
     */
    private void writeSettings(FileOutputStream out)
    {
        OutputStream cipherOut = out;
        DataOutputStream dataOut = null;
        try
        {
            if (mCipher != null) {
                mCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
                cipherOut = new CipherOutputStream(out, mCipher);
            }
            dataOut = new DataOutputStream(cipherOut);
            try {dataOut.writeBoolean(mAllowed);} catch( Exception ex ){}
            try {dataOut.writeUTF(mPackageName);}catch( Exception ex ){}
            try {dataOut.writeUTF(mEntryType);}catch( Exception ex ){}
            try {dataOut.writeBoolean(mNeedRefresh);}catch( Exception ex ){}
            // Closing the outer stream also closes the CipherOutputStream, which writes the final
            // padded block; without it the encrypted data would be cut short.
            dataOut.close();
        }
        catch ( Throwable e)
        {
            try { if (dataOut != null) dataOut.close(); } catch(IOException ex){};
            try { if (cipherOut != out && cipherOut != null) cipherOut.close(); } catch(IOException ex){};
        }
        // the underlying stream is always closed
        {
            try { if (out != null) out.close(); } catch(IOException ex){};
        }
    }

    /**
     * Returns false if any of the first three fields fails to read. A missing trailing refresh
     * flag is not counted as a failure and gets a default instead.
     */
    private boolean readSettings( Context context, FileInputStream in )
    {
        InputStream cipherIn = in;
        boolean outReadOk = true;
        DataInputStream dataIn = null;
        try
        {
            if ( mCipher != null)
            {
                mCipher.init(Cipher.DECRYPT_MODE, mSecretKey );
                cipherIn = new CipherInputStream(in, mCipher);
            }
            dataIn = new DataInputStream(cipherIn);
            try {
                mAllowed = dataIn.readBoolean();
            } catch (Exception ex) { outReadOk = false; }
            try {
                // Passing false keeps loading from triggering a saveAll.
                setPackageName(dataIn.readUTF(), false, context);
            } catch (Exception ex) { outReadOk = false; }
            try { setEntryType(dataIn.readUTF(), false, context); }
            catch (Exception ex) { outReadOk = false; }
            try {
                mNeedRefresh = dataIn.readBoolean();
            } catch (Exception ex) {
                // For example, a record holding only three fields yields false on API 29 and
                // above, and true below it.
                mNeedRefresh = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
            }
            dataIn.close();
        }
        catch ( Throwable e)
        {
            try { if (dataIn != null) dataIn.close(); } catch(IOException ex){};
            try { if (cipherIn != in && cipherIn != null ) cipherIn.close(); } catch(IOException ex){};
        }
        // the underlying stream is always closed
        {
            try { if (in != null) in.close(); } catch(IOException ex){};
        }
        return outReadOk;
    }

	/**
	 * The data directory name is a dot followed by the URL-safe Base64 of the SHA-1 of the app
	 * prefix string. The key is the 16-byte MD5 of the seed bytes, used as an AES-128 key. If
	 * hashing fails, the raw seed bytes are used instead. If no AES cipher is available, mCipher
	 * stays null and both read and write use plain streams.
	 */
	private void initCrypto(Context context)
    {
        mDataDir = "." + sha1Encode(context.getString(R.string.app_package_prefix));
        byte[] kbytes = "<ENCRYPTION_KEY_SEED>".getBytes();
        SecretKeySpec key = null;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bkey = digest.digest(kbytes);
            key = new SecretKeySpec(bkey, "AES");
            kbytes = key.getEncoded();
        }
        catch (Throwable e)
        {
        }
        mSecretKey = new SecretKeySpec(kbytes, "AES");
        try
        {
            // Reading and writing share this one instance, so both use the same transformation.
            mCipher = Cipher.getInstance("AES");
        }
        catch (NoSuchAlgorithmException e1)
        {
        }
        catch ( NoSuchPaddingException e ){}
    }

    private void setupState( Context context )
    {
    	if ( context != null )
        {
            initCrypto(context);
    		boolean loaded = loadSettings( context );
    		if ( loaded )
    		{
    			String pkgName = getPackageName();
    			boolean findPkg = false;
    			// If no tap-to-translate receiver belongs to the stored package, ownership reverts
    			// to this app and every copy is rewritten.
    			for ( ResolveInfo i : TTTReceiver.queryTttReceivers(context) )
    			{
    				if ( i == null )
    					continue;
    				if ( i.activityInfo.packageName.equals( pkgName ) )
    				{
    					findPkg = true;
    					break;
    				}
    			}
    			if ( !findPkg )
    				setPackageName( context.getPackageName(), true, context );
    		}
    		else
    		{
                // Defaults: the first configured entry type, and allowed and refresh are true only
                // below Android Q (API 29).
                String[] entryTypeValues = context.getResources().getStringArray(R.array.ttt_type_entry_values);
                mAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
                mNeedRefresh = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
                setPackageName( context.getPackageName(), false, context );
                setEntryType(entryTypeValues[0], false, context);
                saveAll(context);
    		}
    	}
    }

    /**
     * For example, appDir "/storage/x" becomes "/storage/x/" + mDataDir + "/.tttData".
     */
    private File getSettingsFile( Context context, String appDir )
    {
        if (!appDir.endsWith("/"))
            appDir += "/";
        return new File( appDir + mDataDir + "/.tttData" );
    }

    /**
     * Writes the internal ".msTTTData" copy first, then one copy per storage volume. A file that
     * cannot be opened is skipped, so the other targets are still written.
     */
    private void saveAll( Context context )
    {
        {
            try 
            {
                writeSettings( context.openFileOutput(".msTTTData", Context.MODE_PRIVATE) );
            } 
            catch( FileNotFoundException e ){}
        }

    	Iterable<String> appDirs = StorageVolumes.getStorageVolumes( context, false );
    	for ( String appDir : appDirs )
    	{
    		File f = getSettingsFile( context, appDir );
    		// Creates the hidden data directory if needed, and deletes any old file so a fresh one
    		// is written.
    		f.getParentFile().mkdirs();
    		f.delete();
    		try 
    		{
				writeSettings( new FileOutputStream( f ) );
			} 
    		catch (FileNotFoundException e)
    		{}
    	}
    }

    public void setPackageName(String packageName, boolean saveAll, Context context)
    {
    	// null is stored as the literal "null" because writeUTF cannot take null. getPackageName
    	// maps it back to null.
    	mPackageName = packageName != null ? packageName : "null";
    	if ( saveAll )
    		saveAll( context );
    }

    public void setEntryType(String entryType, boolean saveAll, Context context)
    {
    	mEntryType = entryType != null ? entryType : "null";
    	if ( saveAll )
    		saveAll( context );
    }

    public void setAllowed(boolean enabled, boolean saveAll, Context context)
    {
    	mAllowed = enabled;
    	if ( saveAll )
    		saveAll( context );
    }

    /**
     * Makes packageName the owner of tap-to-translate and switches it on or off, saving both.
     */
    public void setEnabled(String packageName, boolean enabled, Context context)
    {
        // The package is set without saving so that the single saveAll in setAllowed writes both
        // changes.
        setPackageName(packageName, false, context);
        setAllowed(enabled, true, context);
    }

    public void setNeedRefresh(boolean needRefresh, boolean saveAll, Context context)
    {
        mNeedRefresh = needRefresh;
        if ( saveAll )
            saveAll( context );
    }

    /**
     * Tries the volumes in order and stops at the first copy that reads fully. A copy that exists
     * but is incomplete falls through to the next volume. Returns false if no volume yields a full
     * record. The internal ".msTTTData" copy is never read here.
     */
    public boolean loadSettings( Context context )
    {
    	boolean outReadOk = false;
    	Iterable<String> appDirs = StorageVolumes.getStorageVolumes( context, false );
    	for ( String appDir : appDirs )
    	{
    		File f = getSettingsFile( context, appDir );
    		if ( f.exists() )
    		{
                FileInputStream in = null;
                try 
                { 
                	in = new FileInputStream(f);                
                    outReadOk = readSettings( context, in );
                }
                catch (FileNotFoundException e)
                {}
    		}
    		
    		if ( outReadOk )
    			break;
    	}
    	
        return outReadOk;
    }
    
    public String getPackageName()
    {
    	return "null".equals(mPackageName) ? null : mPackageName;
    }

    public String getEntryType()
    {
        return "null".equals(mEntryType) ? null : mEntryType;
    }

    public boolean isAllowed()
    {
    	return mAllowed;
    }

    public boolean isNeedRefresh()
    {
        return mNeedRefresh;
    }

    /**
     * SHA-1 gives 20 bytes, which encode to 28 characters including '=' padding. URL_SAFE uses '-'
     * and '_' in place of '+' and '/', so the result contains no path separator.
     */
    private String sha1Encode( String text )
    {
        MessageDigest md = null;

        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MSDict", "Error initializing SHA1 message digest");
        }

        try
        {
            md.update( text.getBytes("ASCII") );
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        byte[] sha1hash = md.digest();
        return Base64.encodeToString(sha1hash, Base64.URL_SAFE | Base64.NO_WRAP );
    }    
    

    private boolean mAllowed;
    private boolean mNeedRefresh;
    
    private String mPackageName;
    private String mEntryType;

    /**
     * When null, settings are read and written unencrypted.
     */
    private Cipher	mCipher;
    private SecretKeySpec mSecretKey;
    
    /**
     * Set by initCrypto; getSettingsFile depends on it, so initCrypto must run first.
     */
    private String mDataDir;

    
    public static void initialize(Context context)
    {
    	if ( instance == null )
    	{
    		synchronized (TapToTranslateSettings.class)
    		{
    			// Re-checked inside the lock. If either check fails, instance stays null and a
    			// later call tries again.
    			if ( instance == null && DeviceUtils.hasStoragePermission(context) && AccessChecker.isTapToTranslateAvailable(context) )
    			{
    				TapToTranslateSettings settings = new TapToTranslateSettings();
    				settings.setupState(context);
    				// Published only after setupState finishes, so no other thread sees a
    				// half-loaded instance.
    				instance = settings;
    			}
    		}
    	}
    }
    
    /**
     * Private, so instances come only from initialize.
     */
    private TapToTranslateSettings()
    {
    }
}
