/*
 * Keeps a numeric device identifier together with a table of licence slots, stored in a private
 * internal file with a copy on external storage. The id comes from the phone's device id, else the
 * Wi-Fi MAC address, reduced to digits. If that is empty, a saved preference is used, and failing
 * that, eight random digits. getFilteredId caches the id and persists it. refresh() reads the
 * internal file first, then the external copy, through readFrom(), which parses the layout that
 * writeTo() writes. isAllowed() compares a product id with a 12-bit hash of the id, computed once.
 */
package com.fenlerel.msdict.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public class DeviceIdentity extends LicenseTable {
	
	/**
	 * -1 means not yet computed; hashString only yields 0 to 4095, so -1 never clashes with a real
	 * checksum.
	 */
	private int idChecksum = -1;
	private String deviceId = null;
	/**
	 * True when the id came from the phone; writeTo() then stores a marker instead of the id.
	 */
	private boolean isImei;
	
	
	public static class IdentityException extends RuntimeException {
		IdentityException(String message) {
			super(message);
		}
	}

	Context context;

	public DeviceIdentity(Context appContext) {
		super();
		context = appContext;
	}
	
	/*
	 * Device id access
	 */
	public static String getImei(Context iContext) {
		// Returns null when there is no phone radio or the id has no digits; unlike readDeviceId,
		// an exception from getDeviceId reaches the caller.
		TelephonyManager telManager = null;
	    String deviceId = null;
	    telManager = (TelephonyManager)iContext.getSystemService(Context.TELEPHONY_SERVICE);
	    if (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		Log.v("OfficeSuite", "Device type is " + telManager.getPhoneType());
	    	deviceId = telManager.getDeviceId();
    		Log.v("OfficeSuite", "Device id from phone is |" + deviceId + "|");
	        if (deviceId != null && digitsOnly(deviceId).length() == 0)
	            deviceId = null;
	    }
	    return deviceId;
	}
	
	/*
	 * Keeps only the decimal digits of the given string.
	 */
	private static String digitsOnly(String orig) {
		// For example, "a0:1b:2c" becomes "012", because hex letters and separators are dropped.
		StringBuffer buffy = new StringBuffer();
		for (int i = 0; i < orig.length(); i++) {
			char c = orig.charAt(i);
			if (c >= '0' && c <= '9')
				buffy.append(c);
		}
		return buffy.toString();
	}
	
	private void setDeviceId(String id, boolean isImei) {
	    deviceId = id;
	    this.isImei = isImei;
	    // Saves both files, but persist() returns early while no slot table is loaded.
	    persist();
	}

	/**
	 * Reads the phone's device id, or the Wi-Fi MAC address if there is none.
	 */
	public static Pair<String, Boolean> readDeviceId(Context appContext) {
		TelephonyManager telManager;
		String id = null;
		boolean isImei = false;
		telManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null && telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			Log.v("OfficeSuite", "Device type is " + telManager.getPhoneType());

			// Reading the device id may throw; fall back to the Wi-Fi address then.
			try {
				id = telManager.getDeviceId();
			} catch (Throwable e) {
				id = null;
			}
			
			Log.v("OfficeSuite", "Device id from phone is |" + id + "|");

			// Discard an id that contains no digits at all.
			if (id != null && digitsOnly(id).length() == 0) {
				id = null;
			}
			
			// And record if we got the id from the phone.
			isImei = (id != null);
		}
		// The MAC address is used only when the phone gave no usable id; it may still be null if
		// Wi-Fi gives no connection info.
		if (id == null) {
			WifiManager wifiMan = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
			if (wifiMan != null) {
				try {
					Log.v("OfficeSuite", "Wifi manager found.");
					WifiInfo wifiInf = wifiMan.getConnectionInfo();
					if (wifiInf != null) {
		        		id = wifiInf.getMacAddress();
		        		Log.v("OfficeSuite", "Mac address is |" + id + "|");
		            }
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		Log.v("OfficeSuite", "Device id is |" + id + "|");
		return new Pair<String, Boolean>(id, isImei);
	}
	
	public static Pair<String, Boolean> getDeviceId(Context appContext) {
		String id;
		boolean isImei;
		Pair<String, Boolean> pair = readDeviceId(appContext);
		if (pair != null) {
			id = pair.first;
			isImei = pair.second;
		} else {
			id = null;
			isImei = false;
		}
		
		// A MAC address shrinks to its decimal digits here, so a MAC with only letter digits
		// becomes empty and falls through.
		if (id != null)
			id = digitsOnly(id);
		
		if (id == null || id.length() == 0) {
		    // Fall back to an id stored in the preferences.
		    id = loadPrefsDeviceId(appContext);
		} 
		
		if (id == null || id.length() == 0) {
			// This random id is not stored here; only getFilteredId keeps it, through setDeviceId.
			id = randomDigits();
		} 
		
		// isImei is true only when readDeviceId took the id from the phone, so the fallbacks
		// always report false.
		return new Pair<String, Boolean>(id, isImei);
	}

	private String getCachedId(Context appContext) {
		return deviceId;
	}
	
	/*
	 * The rest is nittygritty handling of the internal storage.
	 */
	
	private static String loadPrefsDeviceId(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("com.fenlerel.office.rs", Context.MODE_PRIVATE);
	    String deviceId = prefs.getString("deviceId", "");
	    return deviceId;
	}
	
	private final File getStorageFile() {
		// The licence data lives in a file named .nomedia inside a dot-prefixed folder under
		// Android/data.
		return new File(Environment.getExternalStorageDirectory().getPath()+ "/Android/data/." + context.getPackageName() + "/.nomedia");
	}
	
	private static String randomDigits() {
		StringBuilder buffy = new StringBuilder();
		// The generator is seeded from the clock; leading zeros are kept, so a result like
		// "04718293" is still eight characters long.
		Random rand = new Random(System.currentTimeMillis());
		for (int i = 0; i < 8; i++) {
			buffy.append(rand.nextInt(10));
		}
		return buffy.toString();
	}
	
	protected short toUnsigned(byte signedValue) {
		// Masking removes the sign extension, so byte -1 gives 255 and byte -128 gives 128.
		short signed = (short)signedValue;
	    return (short) (signed & 255);
	}
	
	@Override
	void refresh() {
		synchronized (this) {
			// Starting from null lets the check below tell whether the internal read produced a
			// table, since readFrom() also nulls it on errors.
			slots = null;
			
			// First read the copy in the app's internal storage.
		    try {
		        readFrom(context.openFileInput(".mssnDatabase"));
		    } catch (FileNotFoundException ex) {}	
			
	    	// Otherwise try the copy on the external storage.
			if (slots == null) {
		    	File fileOut = getStorageFile();
		    	if (fileOut.exists()) {	    		
		    		try {
		    			readFrom(new FileInputStream(fileOut));
		    		} catch (FileNotFoundException ex) {
		    		}
		    	}
			}
		}
	}
    
	void readFrom(FileInputStream iFile) {
        DataInputStream iStream = null;
        try {
            int num;
            Slot nextSlot;
            slots = null;
            iStream = new DataInputStream(iFile);
            // File layout: an int count, then per slot three key bytes, four data bytes and an int
            // lastDay, then an optional UTF device id.
            num = iStream.readInt();
            // Each slot takes seven bytes plus an int for the last day.
            long maxSlots = (iFile.getChannel().size() - 4) / 11;
            if (num < 0 || num > maxSlots)
                throw new IOException("Invalid slot count: " + num);
            // The Vector is sized to the stored count and grows by 3 when slots are added later.
            slots = new Vector<Slot>(num, 3);
            for (int i = 0; i < num; i++) {
                nextSlot = new Slot();
                nextSlot.keyFirst = toUnsigned(iStream.readByte());
                nextSlot.keySecond = toUnsigned(iStream.readByte());
                nextSlot.keyThird = toUnsigned(iStream.readByte());
                nextSlot.data.words[0] = toUnsigned(iStream.readByte());
                nextSlot.data.words[1] = toUnsigned(iStream.readByte());
                nextSlot.data.words[2] = toUnsigned(iStream.readByte());
                nextSlot.data.words[3] = toUnsigned(iStream.readByte());
                nextSlot.lastDay = iStream.readInt();
                slots.addElement(nextSlot);
            }
            
            // Read also the persisted device ID
            try {
                deviceId = iStream.readUTF();
                if (deviceId != null) {
                    // The marker means the id was the phone's own, so it is read afresh from the
                    // device instead of from the file.
                    if (deviceId.equals("IMEI")) {
                        Pair<String, Boolean> holder = getDeviceId(context);
                        deviceId = holder.first;
                        isImei = holder.second;
                    } else {
                        String imei = getImei(context);
                        // A stored id that equals the phone's current id is also flagged as a
                        // phone id.
                        if (imei != null && deviceId.equals(imei)) {
                            isImei = true;
                        }
            
                    }
                }
            } catch (Exception ex) {
                // Can fail. Everything else OK, don't panic.
            }
            
        } catch (FileNotFoundException ex) {
            slots = null;
        } catch (IOException ex) {
            slots = null;
        } finally {
            // Both streams are closed on every path; closing failures are ignored.
            if (iStream != null)
                try {
                    iStream.close();
                } catch (IOException ex) {}
            if (iFile != null)
                try {
                    iFile.close();
                } catch (IOException ex) {}
        }
	}
	
	/**
	 * The slot table must not be null; persist() checks this before calling.
	 */
	void writeTo(FileOutputStream oFile) {
		synchronized (this) {
	        DataOutputStream oStream = null;
	        try {
	            int numSlots, i;
	            Slot nextSlot;
	            oStream = new DataOutputStream(oFile);
	            numSlots = 0;
	            // Null entries are counted first, so the header count matches the number of slots
	            // actually written.
	            for (i = 0; i < slots.size(); i++)
	                if (slots.elementAt(i) != null)
	                    numSlots++;
	            oStream.writeInt(numSlots);
	            for (i = 0; i < slots.size(); i++) {
	                if (slots.elementAt(i) != null) {
	                    nextSlot = slots.elementAt(i);
	                    // Only the low byte of each value is written, the reverse of toUnsigned()
	                    // in readFrom().
	                    oStream.writeByte(nextSlot.keyFirst & 255);
	                    oStream.writeByte(nextSlot.keySecond & 255);
	                    oStream.writeByte(nextSlot.keyThird & 255);
	                    oStream.writeByte(nextSlot.data.words[0] & 255);
	                    oStream.writeByte(nextSlot.data.words[1] & 255);
	                    oStream.writeByte(nextSlot.data.words[2] & 255);
	                    oStream.writeByte(nextSlot.data.words[3] & 255);
	                    oStream.writeInt(nextSlot.lastDay);
	                }
	            }
	            // With a null id nothing follows the slots, and readFrom() then keeps its existing
	            // id.
	            if (deviceId != null) {
                    if (isImei) {
                        // Store a marker instead of the phone's id itself.
                        oStream.writeUTF("IMEI");
                    } else {
                        oStream.writeUTF(deviceId);
                    }
                }
	            oStream.close();
	            try {
	                oFile.close();
	                // Success returns here; any I/O failure falls through to the cleanup below.
	                return;
	            } catch (IOException ex) {
	                oStream = null;
	            }
	        } catch (IOException ex) {
	        }
	        
	        // Writing failed: close quietly and drop the internal copy.
	        if (oStream != null)
	            try {
	                oStream.close();
	            } catch (IOException ex) {}

	        if (oFile != null)
	            try {
	                oFile.close();
	            } catch (IOException ex) {}
	        
            // Whichever file was being written, a failure deletes the internal copy, so refresh()
            // then falls back to the external one.
            context.deleteFile(".mssnDatabase");
		}
	}

	
	@Override
	boolean isAllowed(int productId) {
		ensureChecksum();
		// Since the checksum is 0 to 4095, a product id outside that range never matches.
		return productId == idChecksum;
	}

	/*
	 * Writes the license information to the external storage and to the
	 * app's internal storage.
	 */
	@Override
	synchronized void persist() {
	    if (slots == null)
	        return;
	    File fileOut = getStorageFile();
    	// The old external file is deleted before it is rewritten; the parent folders are created
    	// first.
    	fileOut.getParentFile().mkdirs();
    	fileOut.delete();		
    	try {
    		writeTo(new FileOutputStream(fileOut));
		} catch (Throwable ex) {
			// Can fail; the internal copy is still written below.
		}
		
		// Additionally, save in the local app storage.
	    try {
	        writeTo(context.openFileOutput(".mssnDatabase", Context.MODE_PRIVATE));
	    } catch (Throwable ex) {}
	}

	/*
	 * Further accessors.
	 */
	
	public String getFilteredId(Context appContext) {
	    // A cached id from the file or an earlier call is reused; only a null or empty id is
	    // derived again and persisted.
	    String id = getCachedId(appContext);
		if (id == null || id.length() == 0) {
			Pair<String, Boolean> pair = getDeviceId(appContext);
			id = pair.first;
			boolean isImei = pair.second;
			
			setDeviceId(id, isImei);
			
			Log.v("OfficeSuite", "Filtered device Id is |" + id + "|");
		}
		return id;
	}
	
	/**
	 * This is false until an id is loaded by readFrom() or set through getFilteredId().
	 */
	public boolean hasDeviceId() {
		return (deviceId != null);
	}
	
	@Override
	public String describe() {
		return getFilteredId(context);
	}

	void ensureChecksum() {
		// The checksum is computed once, so a later change of the device id does not update it.
		if (idChecksum < 0) {
		    String currentDevId = getFilteredId(context);
			if (currentDevId.length() <= 0)
				throw new IdentityException("Cannot access phone IMEI or MAC address. Please start your Wi-Fi.");
			idChecksum = VoucherCodec.hashString(currentDevId);
		}
	}
	
	public void clear() {
		try {
			// Only the files are removed; the in-memory slots and id stay until the next
			// refresh().
			getStorageFile().delete();
			context.deleteFile(".mssnDatabase");
		} catch (Throwable ex) {
			// Ignore any failure, e.g. missing permissions.
		}
	}
};
