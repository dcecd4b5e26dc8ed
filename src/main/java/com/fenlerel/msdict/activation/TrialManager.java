package com.fenlerel.msdict.activation;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresPermission;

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
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.config.DictionaryConfig;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

public class TrialManager {
	public static final long MILLIS_IN_DAY = 86400000;
	
	/** Days since Jan 1970 of this dictionary start */
	private int startDay;
	/** Days since Jan 1970 when the trial was started */
	private int trialStartDay;
	
	/** Days since Jan 1970 of the last seen event (time elapsed) */
	private int lastSeenDay;
	/** Total number of days the trial is valid */
	private int trialDays;
	/** Remaining days according to highest seen currentDay() */ 
	private int remainingDays; 
	/** Device ID */
	private String deviceId;
	/** Stored pending ID (the one that should be sent to the server) */
	private String pendingDeviceId;
	private boolean activated;
	/** License type: 1 entered manually, 2 a well-formed key checked with the server, 3 from the trial code, 4 device activation */
	private int licenseType;
	/** The license key (if the license type is not 0) **/
	private String licenseKey;
	/** Flags stored with the state */
	private int flags;
	/** State database version */
	private int version;
	/** True if the stored data needs to be migraited to the new device id format at the next online check */
	private boolean needsMigration;
	/** Last server check timestamp */
	private long lastCheckTime;
	/** Application installation id */
	private String installId;
	
	/** Codes the manager was created with */
	private int primaryCode;
	private int secondaryCode;
	private int tertiaryCode;
	
	/** Set by upgrade() */
	private boolean upgraded;
	/** Number of upgraded days */
	private int upgradeDays;
	
	/** Custom identifier */
	private String customId;
	
	/** App's context */ 
	private WeakReference<Context> contextRef;

	/** The folder used to hide the data file */
	private String hiddenFolder;
	private SecretKeySpec key;
	private Cipher cipher;

	private static TrialManager instance;
	
	/**
	 * If the trial manager is not available, it's created asynchronously so it's possible to register listeners
	 */
	public static List<Listener> listeners = new ArrayList<Listener>();
	
	/* Singleton pattern */
	private TrialManager(Context context, int trialDays, short primaryCode, short secondaryCode, short tertiaryCode) {
		version = 3;
		needsMigration = false;
		pendingDeviceId = null;
		lastCheckTime = 0;
		installId = null;
		customId = null;
		contextRef = new WeakReference<Context>(context);
		this.trialDays = trialDays;
		lastSeenDay = 0;
		this.remainingDays = trialDays;
		this.primaryCode = primaryCode;
		this.secondaryCode = secondaryCode;
		this.tertiaryCode = tertiaryCode;
		loadState(primaryCode, secondaryCode, tertiaryCode);
	}
	
	/**
	 * Deducts the number of days passed (if positive) from the number of remaining days
	 * @param daysToConsume the number of remaining days (returned as is if zero, treated as zero if negative)
	 * @return the current number of remaining days
	 */
	private int consumeDays(int daysToConsume) {
		synchronized (this) {
			final int days = currentDay();
			if (daysToConsume > 0) {
				if (days < lastSeenDay) {
					// Back in time
					remainingDays--;
					daysToConsume = remainingDays;
				} else if (daysToConsume > remainingDays) {
					// Clamp number of days
					if (days != lastSeenDay) remainingDays -= days - lastSeenDay;
					daysToConsume = remainingDays;
				} else {
					remainingDays = daysToConsume;
				}
				lastSeenDay = days;
				final Context context = contextRef.get();
				if (context != null) saveToStorage(context);
			} else if (daysToConsume < 0) {
				daysToConsume = 0;
			}
			return daysToConsume;
		}
	}
	
	/** Singleton pattern */
	public static TrialManager getInstance() {
		return instance;
	}
	
	/** Returns the hidden file */
	private final File getHiddenFile(Context context, String dir) {
		if (!dir.endsWith("/")) dir += "/";
		return new File(dir + hiddenFolder + "/.nomedia");
	}
	
	public static void initialize(Context context) {
		initializeWithCallback(context, null);
	}
	
	public static void createInstance(Context context, int trialDays, short primaryCode, short secondaryCode, short tertiaryCode) {
		if (instance == null) {
			instance = new TrialManager(context.getApplicationContext(), trialDays, primaryCode, secondaryCode, tertiaryCode);
			if (listeners.size() > 0) {
				for (final Listener listener : listeners) {
					listener.onReady();
				}
				listeners.clear();
			}
		}
	}
	
	public interface Listener {
		void onReady(); 
	}
	
	public static void initializeWithCallback(final Context context, Listener listener) {
		if (getInstance() == null) {
			if (listener != null) listeners.add(listener);
			
			final DictionaryManager dm = DictionaryManager.getInstance(context);
			if (dm.isOnline()) {
				initFromViewer(context);
			} else {
				// Retry once the queued task runs
				dm.queueTask(context, MSDictApp.getLastOpenDict(context),
						new Runnable() {
					@Override
					public void run() {
						initFromViewer(context);
					}
				});
			}
		} else if (listener != null) {
			listener.onReady();
		}
	}
	
	/**
	 * Get the date fields from the state database file.
	 * Note that the cipher object is associated to the manager.
	 * @param is the file to read from
	 */
	private void readState(Context context, FileInputStream is) {
		InputStream dis = null;
		DataInputStream stream = null;
		try {
			dis = is;
			if (cipher != null) {
				try {
					cipher.init(Cipher.DECRYPT_MODE, key);
					dis = new CipherInputStream(is, cipher);
				} catch (Throwable t) {
					// Crypto error, read the plain stream
				}
			}
			stream = new DataInputStream(dis);
			deviceId = stream.readUTF();
			trialStartDay = stream.readInt();
			activated = stream.readBoolean();
			licenseType = stream.readInt();
			if (licenseType != 0) {
				licenseKey = stream.readUTF();
			}
			boolean missingFlags = false;
			try {
				flags = stream.readInt(); 
			} catch (Throwable e) {
				missingFlags = true;
				flags = 0;
			}
			
			boolean missingVersion = false;
			version = 0;
			if (missingFlags) missingVersion = true;
			if (!missingVersion) {
				// Read version
				try {
					version = stream.readInt();
				} catch (Throwable e) {
					missingVersion = true;
				}
			}
			if (version >= 1) {
				// Read needsMigration and lastCheckTime
				needsMigration = stream.readBoolean();
				lastCheckTime = stream.readLong();
			}
			if (version >= 2) {
				installId = stream.readUTF();
			} else {
				installId = (String) DeviceIdentity.getDeviceId(context).first;
			}
			if (version >= 3) {
				upgraded = stream.readBoolean();
				upgradeDays = stream.readInt();
			}
			
			// Extra data
			try {
				startDay = stream.readInt();
			} catch (Exception e) {
				// Backwards compatible
			}
			try {
				lastSeenDay = stream.readInt();
			} catch (Exception e) {
				// Backwards compatible
			}
			try {
				remainingDays = stream.readInt();
			} catch (Exception e) {
				// Backwards compatible
			}
			try {
				customId = stream.readUTF();
			} catch (Exception e) {
				// Backwards compatible
			}
			
		} catch (Throwable t) {
			deviceId = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (is != dis && dis != null) {
				try {
					dis.close();
				} catch (IOException e) {}
			}  
				if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Stores the state to a file.
	 * Note that the cipher object is associated to the manager.
	 * @param os the file to write to
	 */
	private void writeState(FileOutputStream os) {
		DataOutputStream stream = null;
		OutputStream cos = os;
		try {
			if (cipher != null) {
				try {
					cipher.init(Cipher.ENCRYPT_MODE, key);
					cos = new CipherOutputStream(os, cipher);
				} catch (Throwable t) {
					// Crypto error
				}
			}
			stream = new DataOutputStream(cos);
			stream.writeUTF(deviceId);
			stream.writeInt(trialStartDay);
			stream.writeBoolean(activated);
			stream.writeInt(licenseType);
			if (licenseType != 0) stream.writeUTF(licenseKey);
			stream.writeInt(flags);
			
			stream.writeInt(3);
			stream.writeBoolean(needsMigration);
			stream.writeLong(lastCheckTime);
			stream.writeUTF(installId);

			stream.writeBoolean(upgraded);
			stream.writeInt(upgradeDays);
			
			// Extra data
			stream.writeInt(startDay);
			stream.writeInt(lastSeenDay);
			stream.writeInt(remainingDays);
			try {
				stream.writeUTF(customId);
			} catch (Exception e) {
				// Backwards compatible
			}
			
			stream.close();
		} catch (Throwable t) {
			// Ignore errors - unable to create a hidden file
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private void loadState(short primaryCode, short secondaryCode, short tertiaryCode) {
		synchronized (this) {
			final Context context = contextRef.get();
			if (context == null) return;
			
			initCrypto(context);
			
			// Load the state database
			boolean loaded = loadFromStorage(context);
			
			// If we don't have a device id, try the device activation
			if (!loaded) {
				loaded = tryDeviceActivation(context);
			}
			if (!loaded) loaded = tryActivate(context, primaryCode, secondaryCode, tertiaryCode);
			
			maybeMark(loaded);
			
			this.flags = DeviceUtils.getVersionCode(contextRef.get());

			if (!loaded) {
				// Initialize as defaults
				deviceId = computeDeviceId(context);
				trialStartDay = currentDay();
				lastSeenDay = currentDay();
				activated = false;
				upgraded = false;
				licenseType = 0;
				licenseKey = null;
				version = 3;
				installId = (String) DeviceIdentity.getDeviceId(context).first;
				
			} else {
				if (deviceId == null) {
					// Add a device id
					deviceId = computeDeviceId(context);
					
					version = 3;
				}
				if (installId == null) {
					installId = (String) DeviceIdentity.getDeviceId(context).first;
				}
			}

			if (lastSeenDay == 0) {
				lastSeenDay = currentDay();
			}
			if (startDay == 0) {
				if (trialStartDay != -1) {
					startDay = trialStartDay;
				} else {
					startDay = currentDay();
				}
			}
			
			flagMigration(context);
			
			if (needsMigration) {
				// Compute the new device id
				pendingDeviceId = computeDeviceId(context);
				// Nothing to migrate if the id is the same
				if (pendingDeviceId.equals(deviceId)) {
					needsMigration = false;
					pendingDeviceId = null;
				} else {
					if (activated && licenseType == 2) {
						// Don't migrate
					} else {
						deviceId = pendingDeviceId;
						needsMigration = false;
						pendingDeviceId = null;
					}
				}
				
			}
			
			// Save it back to storage
			saveToStorage(context);
			
			// Start the server check if it is needed
			startServerCheck(context);
		}
	}

	private void maybeMark(boolean marked) {
		// Currently has no effect
		if (marked && !activated && !upgraded) {
			final WeakReference<Context> contextRef = this.contextRef;
		}
	}
	
	/** @return true if the trial was started. */
	private boolean tryActivate(Context context, short primaryCode, short secondaryCode, short tertiaryCode) {
		DeviceIdentity id = new DeviceIdentity(context);
		id.setSeed(VoucherCodec.flagTwo, (short) trialDays);
		if (id.hasDeviceId()) {
			id.setKey(primaryCode, secondaryCode, tertiaryCode);
			id.checkUnlock();
			if (id.isUnlocked()) {
				licenseKey = VoucherCodec.formatVoucher(id.getSlotData());
				licenseType = 3;
				activated = true;
			} else {
				licenseType = 0;
				licenseKey = null;
				activated = false;
			}
			trialStartDay = currentDay();
			installId = id.getFilteredId(context);
			id.persist();
			return true;
		}
		return false;
		
	}
	
	/** @return true if the string consists of exactly 13 digits. */
	public static boolean isValidKey(String key) {
		int length;
		if ((length = key.length()) != 13) return false;
		for (int i = 0; i < length; i++) {
			// Fast check
			if (key.charAt(i) < '0') return false;
			if (key.charAt(i) > '9') return false;
		}
		return true;
	}
	
	public static int currentDay() {
		return (int) (System.currentTimeMillis() / MILLIS_IN_DAY);
	}
	
	private static void initFromViewer(Context context) {		
		final DictionaryManager dm = DictionaryManager.getInstance(context);
		if (dm.isOnline()) {
			final int dictionaryCount = dm.getDictionaryCount();
			int productId = dm.getDictionaryVersion();
			int siteId = dm.getMinorVersion();
			final DictionaryConfig.ProductInfo productInfo = dm.getProductInfo();
			if (productInfo != null) {
				productId = productInfo.getProductId();
				siteId = productInfo.getSiteId();
			}
			TrialManager.createInstance(
					context, 
					(short) dictionaryCount, 
					(short) productId, 
					(short) siteId, 
					(short) 7);
		}
	}

	private String hashSha1(String id) {
		/*
		 * Compute the hash
		 */
		final String algorithm = "SHA-1";
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithm);            
		}catch(NoSuchAlgorithmException ex){
			Log.e("MSDict", "Error initializing SHA1 message digest");
		}
		try {
			md.update(id.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte raw[] = md.digest();
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP);
	}
	
	/** Starts the server checking process in a new thread if one needs to be set up */
	private void startServerCheck(Context context) {
		if (activated && licenseType == 2 && 
				(pendingDeviceId != null || isCheckDue())) {
			final String licenseKey = this.licenseKey;
			final String uniqueId = getPendingDeviceId();
			final String hashedId = getEffectiveDeviceId();
			final int version = getPrimaryCode();
			final int range = getSecondaryCode();
			
			final ServerResultHandler resultHandler = 
					new ServerResultHandler();
			ActivationThread activationThread =
					new ActivationThread(context, 
							resultHandler, 
							licenseKey, 
							uniqueId, 
							hashedId, 
							version, 
							range, 
							true);
			activationThread.start();
		}
	}
	
	/** Checks whether a migration needs to be done */
	private void flagMigration(Context context) {
		if (version < 1) {
			// Needs migration!
			needsMigration = true;
		}
	}
	
	class ServerResultHandler implements ActivationListener {

		@Override
		public void onError(Throwable t) {
		}

		@Override
		public void onResult(int response) {
			synchronized (TrialManager.this) {
				final Context context = contextRef.get();
				if (context != null) {
					// Migrate the device id
					if (pendingDeviceId != null) {
						deviceId = pendingDeviceId;
						needsMigration = false;
						pendingDeviceId = null;
					}
					if (response != 0) {
						licenseType = 0;
						licenseKey = null;
						activated = false;
					}
					lastCheckTime = System.currentTimeMillis();
					saveToStorage(context);
				}
			}
		}
	}

	/**
	 * Instantiate the cipher and key members.
	 * Only needs to be done once since the key doesn't change
	 */
	private void initCrypto(Context context) {
		// Hidden folder names
		hiddenFolder = "." + hashSha1(context.getPackageName());
		
		// Cipher operations are done the same way by all instances
		byte[] keyBytes = "ENCRYPTION_KEY_PLACEHOLDER".getBytes();
		try {
			keyBytes = MessageDigest.getInstance("MD5").digest(keyBytes);
			SecretKeySpec skey = new SecretKeySpec(keyBytes, "AES");
			keyBytes = skey.getEncoded();
		} catch (Throwable t) {
			// Falls back to the raw bytes
		}
		key = new SecretKeySpec(keyBytes, "AES");
		try {
			cipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchPaddingException e) {
		}
	}
	
	/**
	 * @return true if the activation has succeded
	 */
	private boolean tryDeviceActivation(Context context) {
		if (DeviceCheck.isSupported(context)) {
			DeviceIdentity identity = new DeviceIdentity(context);
			identity.setSeed(VoucherCodec.flagTwo, (short) trialDays);
			if (identity.hasDeviceId()) {
				activated = true;
				licenseType = 4;
				licenseKey = "";
				return true;
			}
		}
		return false;
	}
	
	private String computeDeviceId(Context context) {
		// Use the phone device id if this is a phone
		String deviceId = getPhoneDeviceId(context);
		
		// Second choice is getting the MAC address
		if (deviceId == null)
			deviceId = getMacAddress(context);
		
		// Use the device serial number on 2.3+ devices
		if (deviceId == null)
			deviceId = getSerialNumber(context);
		
		// If we failed, generate a random id and save it for the next time
		if (deviceId == null)
			deviceId = randomId(context);
		
		Log.v("SerialNumber2", "Device Id is |" + deviceId + "|");

		return hashSha1(deviceId);
	}

	private String randomId(Context context) {
		return UUID.randomUUID().toString();
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String getSerialNumber(Context context) {
		String sn = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			sn = Build.SERIAL;
		}
		return sn;
	}

	private String getMacAddress(Context context) {
		String deviceId;
		// Find Wifi manager (may fail or may not be enabled)
		deviceId = null;
		final WifiManager wifiMan = (WifiManager) context.getSystemService(
				Context.WIFI_SERVICE);
		if (wifiMan != null) {
			try {
				Log.v("SerialNumber2", "Wifi manager found.");
				final WifiInfo wifiInf = wifiMan.getConnectionInfo();
				if (wifiInf != null) {
					deviceId = wifiInf.getMacAddress();
					Log.v("SerialNumber2", "Mac address is |" + deviceId + "|");
				}
			} catch (Exception e) {
				// Security exception
				e.printStackTrace();
			}
		}
		return deviceId;
	}
	
	@RequiresPermission("android.permission.READ_PHONE_STATE")
	private String getPhoneDeviceId(Context context) {
		String deviceId = null;
		try {
			final TelephonyManager teleMan = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			if (teleMan != null) {
				if (teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
					Log.v("SerialNumber2", "Device type is " + teleMan.getPhoneType());
					deviceId = teleMan.getDeviceId();
					Log.v("SerialNumber2", "Device id from phone is |" + deviceId + "|");
				}
			}
		} catch (Throwable t) {
			//SecurityException or other more weird stuff
			deviceId = null;
		}
		return deviceId;
	}
	
	/**
	 * Check if the state file exists in the internal storage or on the card.
	 * @return true if a state file can be read.
	 */

	private boolean loadFromStorage(Context context) {
		this.deviceId = null;
		try {
			FileInputStream fis = context.openFileInput(".mssnDatabase2");
			readState(context, fis);
		} catch (FileNotFoundException e) {
			// Not created yet
		}
		if (this.deviceId == null) {
			// Check if we can get an auxiliary one (on SD card)
			final Iterable<String> storageVolumes = StorageVolumes.getStorageVolumes(context, false);
			for (final String rootPath : storageVolumes) {
				final File srcFile = getHiddenFile(context, rootPath);
				if (srcFile.exists()) {
					try {
						FileInputStream fis = new FileInputStream(srcFile);
						readState(context, fis);
					} catch (FileNotFoundException e) {
						// Unable to open
					}
					if (this.deviceId != null) break;
				}
			}
		}
		if (this.deviceId != null) return true;
		else return false;
	}
	
	/**
	 * Saves the state to the internal storage and to every storage volume as well
	 */
	private void saveToStorage(Context context) {
		if (deviceId == null) return; // Cannot generate the state database
		
		try {
			FileOutputStream fos = context.openFileOutput(
					".mssnDatabase2", Context.MODE_PRIVATE);
			writeState(fos);
		} catch (FileNotFoundException e) {
			// Unable to open
		}
		
		final Iterable<String> storageVolumes = StorageVolumes.getStorageVolumes(context, false);
		for (final String rootPath : storageVolumes) {
			final File dstFile = getHiddenFile(context, rootPath);
			dstFile.getParentFile().mkdirs();
			dstFile.delete();
			try {
				FileOutputStream fos = new FileOutputStream(dstFile);
				writeState(fos);
			} catch (FileNotFoundException e) {
				// Unable to open
			}
		}
	}

	// Check for server sync
	private boolean isCheckDue() {
		return Math.abs(System.currentTimeMillis() - lastCheckTime) > MILLIS_IN_DAY;
	}
	
	public void setLicenseKey(String key) {
		synchronized (this) {
			licenseKey = key;
			if (isValidKey(key)) licenseType = 2;
			else licenseType = 1;
			activated = true;
			final Context context = contextRef.get();
			if (context != null) saveToStorage(context);
		}
	}
	
	public void setCustomId(String id) {
		customId = id;
		saveToStorage(contextRef.get());
	}
	
	/** True if the upgrade flag has been set. */
	public boolean isUpgraded() {
		return upgraded;
	}
	
	public boolean isActivated() {
		synchronized (this) {
			return activated;
		}
	}
	
	public int getStartDay() {
		return startDay;
	}
	
	public int getDaysSinceStart() {
		final int currentDay = currentDay();
		return currentDay - getStartDay();
	}
	
	/** @return the number of trial days left, -1 if trial is not relevant */
	public int getRemainingDays() {
		synchronized (this) {
			final DictionaryManager dm = DictionaryManager.getInstance(contextRef.get());
			if (dm.isFreeTier()) return -1;
			int days;
			final int currentDay = currentDay();
			if (trialStartDay < 0 || currentDay < trialStartDay) {
				days = 0 ;
			} else {
				days = trialDays - (currentDay - trialStartDay);
			}
			if (days < 0) days = 0;
			if (days == 0 && trialStartDay != -1) {
				// Invalidate start day if the number of days goes to zero
				trialStartDay = -1;
				final Context context = contextRef.get();
				if (context != null) {
					saveToStorage(context);
				}
			}
			// Consume up to remaining days (to keep the countdown consistent)
			return consumeDays(days);
		}
	}
	
	public boolean isTrialExpired() {
		synchronized (this) {
			return !activated && getRemainingDays() == 0;
		}
	}
	
	/**
	 * This method should be used with great caution to ensure no old data is overriden.
	 * @return basic device id or the old device id if there is a pending device id in the database and migration is pending
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getPendingDeviceId() {
		synchronized (this) {
			return pendingDeviceId != null ? deviceId : null;
		}
	}
	
	public String getEffectiveDeviceId() {
		synchronized (this) {
			return pendingDeviceId == null ? deviceId : pendingDeviceId;
		}
	}
	
	public int getPrimaryCode() {
		synchronized (this) {
			return primaryCode;
		}
	}

	public int getSecondaryCode() {
		synchronized (this) {
			return secondaryCode;
		}
	}
	
	/**
	 * Reads the key as a string from a resource "key". Will also validate the key.
	 * @return the key string if resource exists and is an activation key, null in any other case.
	 */
	public String readKeyResource() {
		// Get the key (text file)
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream("/Resources/key");
			if (is != null) {
				StringBuilder key = new StringBuilder((int) 13);
				int c;
				for (int i = 0; i < 13; i++) {
					c = is.read();
					if (c >= '0' && c <= '9') {
						key.append((char) c);
					} else {
						return null;
					}
				}
				if (key.length() != 13) return null;
				return key.toString();
			}
			return null;
		} catch (Throwable t) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch(Throwable t){}
			}
		}
	}

	public void upgrade() {
		upgraded = true;
		upgradeDays = 6;
		final Context context = contextRef.get();
		if (context != null) {
			saveToStorage(context);
		}
	}

}
