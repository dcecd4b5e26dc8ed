/*
 * Stores license entries keyed by a (code, level) pair, each with an activation flag and an expiry
 * time, together with an optional device id, and writes them in a binary format. The format is an
 * int version, an int count, then for each entry an int code, an int level, a boolean flag and a
 * long expiry. For versions above 1 a boolean and a UTF device id follow. Looking up an unknown
 * pair creates an inactive entry that expires trialDays from now and sets dirty, so subclasses
 * know to save. isAllowed returns only the activation flag and does not consult the expiry.
 */
package com.fenlerel.msdict.viewer.config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

class RegistrationStore
{
    // Known product entries; not referenced in this class.
    private static final short[][] table =
    {
        { 31, 3, 32, 0 },
        { 31, 4, 32, 0 },
        { 9, 1, 11, 0 },
        { 9, 1, 247, 0 },
        { 9, 1, 35, 0 },
        { 9, 2, 11, 0 },
        { 9, 3, 11, 0 },
        { 9, 4, 11, 0 },
        { 9, 5, 247, 0 },
        { 9, 6, 247, 0 },
        { 25, 1, 12, 0 },
        { 25, 2, 12, 0 },
        { 25, 3, 12, 0 },
        { 16, 1, 247, 0 },
        { 16, 2, 247, 0 },
        { 9, 7, 11, 0 },
        { 24, 1, 35, 0 },
        { 24, 1, 34, 0 },
        { 16, 3, 34, 0 },
        { 39, 2, 40, 0 },
        { 39, 3, 40, 0 },
        { 16, 3, 52, 0 },
        { 16, 4, 52, 0 },
        { 16, 5, 52, 0 },
        { 16, 6, 52, 0 },
        { 24, 2, 52, 0 },
        { 16, 3, 244, 0 },
        { 24, 1, 244, 0 },
        { 56, 0, 244, 0 },
        { 9, 1, 244, 1 },
        { 24, 1, 244, 1 },
        { 56, 1, 244, 1 },
        { 9, 1, 244, 2 },
        { 9, 5, 244, 2 },
        { 9, 6, 244, 2 },
        { 16, 1, 244, 2 },
        { 16, 2, 244, 2 },
        { 56, 1, 244, 2 },
        { 16, 3, 244, 3 },
        { 16, 4, 244, 3 },
        { 16, 5, 244, 3 },
        { 16, 6, 244, 3 },
        { 24, 2, 244, 3 },
        { 56, 0, 244, 3 },
        { 16, 3, 244, 4 },
        { 56, 0, 244, 4 },
        { 16, 6, 244, 5 },
        { 56, 0, 244, 5 },
        { 16, 5, 244, 6 },
        { 56, 0, 244, 6 },
        { 24, 2, 244, 7 },
        { 56, 0, 244, 7 },
        { 16, 4, 243, 0 },
        { 56, 0, 243, 0 },
        { 39, 2, 243, 1 },
        { 39, 3, 243, 1 },
        { 56, 0, 243, 1 },
        { 39, 2, 243, 2 },
        { 56, 0, 243, 2 },
        { 24, 1, 243, 3 },
        { 56, 1, 243, 3 },
        { 39, 3, 243, 4 },
        { 56, 1, 243, 4 },
        { 9, 1, 243, 5 },
        { 56, 1, 243, 5 },
        { 16, 1, 243, 6 },
        { 56, 1, 243, 6 },
        { 9, 5, 243, 7 },
        { 56, 1, 243, 7 },
        { 24, 4, 242, 0 },
        { 56, 1, 242, 0 },
        { 9, 6, 242, 1 },
        { 56, 1, 242, 1 },
        { 24, 6, 242, 2 },
        { 56, 1, 242, 2 },
        { 16, 2, 242, 3 },
        { 56, 1, 242, 3 },
        { 24, 3, 242, 4 },
        { 56, 1, 242, 4 },
        { 39, 4, 242, 5 },
        { 56, 1, 242, 5 },
        { 39, 1, 242, 6 },
        { 56, 1, 242, 6 },
        { 16, 7, 242, 7 },
        { 56, 2, 242, 7 },
        { 62, 1, 236, 0 },
        { 39, 5, 236, 0 },
        { 66, 0, 231, 3 },
        { 66, 2, 231, 3 },
        { 66, 1, 231, 4 },
        { 66, 2, 231, 4 },
    };

    /**
     * Set by setDeviceId and by entry creation, and cleared only when save() completes.
     */
    boolean dirty;
    int appId;
    /**
     * The initial 7 is always replaced by the constructor argument.
     */
    int trialDays = 7;
    String deviceId = null;

    public boolean isDirty()
    {
        return dirty;
    }

    static class LicenseEntry
    {
        int code;
        int level;
        boolean activated = false;
        long expiry = 0;

        public LicenseEntry(int code, int level)
        {
            this.code = code;
            this.level = level;
        }
    }
    
    RegistrationStore(int appId, int trialDays)
    {
        dirty = false;
        entries = new Vector();
        this.appId = appId;
        this.trialDays = trialDays;
    }
    
    Vector entries;

    /**
     * Clears the entries first. A stream that ends early keeps the entries read so far, and a file
     * without a device id leaves the current deviceId unchanged. Any version value is accepted,
     * and only versions above 1 are read for a device id.
     */
    public void load(InputStream in)
    {
        entries.removeAllElements();
        DataInputStream dis = new DataInputStream(in);
        try {
            int version = dis.readInt();
            int n = dis.readInt();
            while (n-- > 0) {
                int code = dis.readInt();
                int level = dis.readInt();
                LicenseEntry le = new LicenseEntry(code, level);
                le.activated = dis.readBoolean();
                le.expiry = dis.readLong();
                entries.addElement(le);
            }

            if (version > 1) {
                boolean hasDeviceId = dis.readBoolean();
                if (hasDeviceId)
                    deviceId = dis.readUTF();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Always writes version 2. For example, one entry and no device id take 4 + 4 + 17 + 1 = 26
     * bytes. If a write throws, dirty stays set.
     */
    void save(OutputStream out) throws IOException
    {
        DataOutputStream dos = new DataOutputStream(out);
        
        dos.writeInt(2); // version

        dos.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            LicenseEntry le = (LicenseEntry)entries.elementAt(i);
            dos.writeInt(le.code);
            dos.writeInt(le.level);
            dos.writeBoolean(le.activated);
            dos.writeLong(le.expiry);
        }

        if (deviceId != null) {
            dos.writeBoolean(true); // true = deviceId follows
            dos.writeUTF(deviceId);
        } else {
            dos.writeBoolean(false);
        }

        dirty = false;
    }

    /**
     * The id may be set only once, and a second call throws.
     */
    void setDeviceId(String value)
    {
        if (deviceId != null)
            throw new RuntimeException("_deviceId MUST be null");


        deviceId = value;
        dirty = true;
    }

    /**
     * Code 0 is allowed without creating an entry. Other codes get an entry, and a new one is
     * inactive, so the result is false.
     */
    public boolean isAllowed(int code, int level)
    {
        if (code == 0)
            return true;

        LicenseEntry le = findOrCreateEntry(code, level);

        return le.activated;
    }

    /**
     * A new entry expires now plus trialDays days, for example 7 days adds 604800000 ms. The L
     * suffix keeps the product long, since 25 days in int arithmetic would exceed the int range.
     */
    LicenseEntry findOrCreateEntry(int code, int level) {
        for (int i = 0; i < entries.size(); i++) {
            LicenseEntry le = (LicenseEntry)entries.elementAt(i);
            if (le.code == code && le.level == level) {
                return le;
            }
        }

        LicenseEntry le = new LicenseEntry(code, level);

        le.expiry = new Date().getTime();
        le.expiry += trialDays * 86400000L;

        entries.addElement(le);
        dirty = true;
        return le;
    }

    String getDeviceId() {
        return deviceId;
    }
}
