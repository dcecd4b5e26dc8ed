package com.fenlerel.msdict.activation;

import com.fenlerel.AppConstants;

import java.util.Vector;

/**
 * License table object.
 * Maintains a table of key slots with their vouchers
 * and tracks whether the current key is unlocked.
 */
public abstract class LicenseTable {
	/**
	 * Table slot object.
	 */
	static class Slot { 
		// keystring
		short keyFirst, keySecond, keyThird;
		// last day when checked
		int lastDay;
		// voucher
		VoucherCodec.Packet data = new VoucherCodec.Packet();
	}
	
	/**
	 * The public methods read and write slots and the fields below under this object's lock.
	 */
	Vector<Slot> slots;
	
	// current day and key codes pushed in
	int dayStamp;
	short seedLo, seedHi;
	short recentKeys[];
	int recentCount;
	
	int lastDay;
	short keyFirst, keySecond, keyThird;
	boolean unlocked;

	/**
	 * Set the seed values and refresh.
	 * @param newSeedLo seed low
	 * @param newSeedHi seed high
	 */
	public void setSeed(short newSeedLo, short newSeedHi) {
		synchronized (this) {
			seedLo = newSeedLo;
			seedHi = newSeedHi;
			// dayStamp is taken here, so the range check in setKey uses the day of the last
			// setSeed call.
			dayStamp = currentDay();
			this.refresh();		
		}
	}
	
	/**
	 * Set the key code fields.
	 * @param keyF first key code
	 * @param keyS second key code
	 * @param keyT third key code
	 */
	public void setKey(short keyF, short keyS, short keyT) {
		int idx;
		
		synchronized (this) {
			// push it
			this.keyFirst = keyF;
			this.keySecond = keyS;
			this.keyThird = keyT;
			// unlocked is cleared here and set again only by checkUnlock.
			this.unlocked = false;
			
			// might be new code...
			idx = findSlot(keyFirst, keySecond, keyThird);
			boolean isNew = false;
			if (idx == -1) {
				idx = addSlot(keyFirst, keySecond, keyThird);
				isNew = true;
			}
			Slot s = slots.elementAt(idx);
			
			// reset the slot's day if it lies outside the allowed range
			this.describe();
			// A slot day outside [dayStamp - seedHi, dayStamp] resets to 1. For example, lastDay
			// 100 with seedHi 30 resets once dayStamp reaches 131 or falls below 100.
			if (dayStamp < s.lastDay || s.lastDay + seedHi < dayStamp) {
				s.lastDay = 1;
				persist();
			}

			// if new, persist it
			if (isNew) persist();

			// push days
			lastDay = s.lastDay;
				
			// Recent keys start empty. checkUnlock reads only the first recentCount of the 17
			// entries.
			recentKeys = new short [17];
			recentCount = 0;
		}
	}
	
	/**
	 * Refresh the voucher
	 */
	abstract void refresh();

	abstract boolean isAllowed(int idx);

	int findSlot(short a, short b, short t) {
		int idx;
		
		// no slots?
		if (slots == null) return -1;
		
		// find record
		for (idx = 0; idx < slots.size(); idx++) {
			// Null entries are skipped, and the first matching slot wins.
			if (slots.elementAt(idx) == null) continue;
			Slot s = slots.elementAt(idx);
			if (s.keyFirst == a && s.keySecond == b &&
				s.keyThird == t ) return idx;
		}
		return -1;
	}

	abstract void persist();

	int addSlot(short a, short b, short t) {
		Slot s = new Slot();
		
		// create new slot
		s.keyFirst = a;
		s.keySecond = b;
		s.keyThird = t;
		// New slots start at today's day number. The Vector grows 3 at a time.
		s.lastDay = currentDay();
		if (slots == null)
			slots = new Vector<>(3, 3);
		
		// add at end
		slots.addElement(s);
		return (slots.size() - 1);
	}

	/**
	 * Function to describe whatever you wish.
	 * Subclass might provide more info to tell the user
	 * @return description
	 */
	public abstract String describe();

	/**
	 * Check the current key and the recent keys
	 * against their decoded vouchers and set
	 * the unlocked flag on success.
	 */
	public synchronized void checkUnlock() {	
		AppConstants FirstKey = new AppConstants();
		AppConstants SecondKey = new AppConstants();
		AppConstants ThirdKey = new AppConstants();
		AppConstants Flags = new AppConstants();
		AppConstants Days = new AppConstants();
		int idx;

		idx = findSlot(keyFirst, keySecond, keyThird);
		if (idx == -1) {
			// no slot for the current key
		}
		else if (VoucherCodec.decodeVoucher(slots.elementAt(idx).data,
				FirstKey, SecondKey, ThirdKey, 
				Flags, Days)) {
			// The voucher must repeat the first two key parts and carry a third part no lower than
			// the key's. It must also share a bit with seedLo and give a day count that isAllowed
			// accepts.
			if (keyFirst != FirstKey.value ||
				keySecond != SecondKey.value ||
				keyThird > ThirdKey.value ||
				(seedLo & Flags.value) == 0 ||
				!isAllowed((int) Days.value)) {
				// voucher does not match
			}
			else {
				// OK
				unlocked = true;
				return;
			}
		}

		for (int i = 0; i < recentCount; i++) {
			short v = recentKeys[i];
			// a is in the low 8 bits, t in bits 8-11, b in the top 4 bits. For example, 0x1234
			// gives a=0x34, t=0x2, b=0x1. The shift is signed, so a negative v gives a negative b.
			short a = (short) (v & 0xFF);
			short b = (short) (v >> 12);
			short t = (short) (v >> 8 & 0xF);
			idx = findSlot(a, b, t);
			if (idx == -1)
				continue; // no slot

			if (!VoucherCodec.decodeVoucher(slots.elementAt(idx).data,
					FirstKey, SecondKey, ThirdKey, Flags, Days))
				continue; // could not be decoded

			if (a != FirstKey.value || b != SecondKey.value || t > ThirdKey.value)
				continue; // key mismatch
			
			if ((seedLo & Flags.value) == 0 || !isAllowed((int) Days.value))
				continue; // flags or days not allowed
			
			// OK!
			unlocked = true;
			return;
		}
	}
	
	/**
	 * Return unlocked flag.
	 * @return lock status.
	 */
	public boolean isUnlocked() {
		boolean yes = false;
		synchronized (this) {
			yes = unlocked;
		}
		return yes;
	}
	
	/**
	 * @return the voucher data of the current key's slot, or null
	 */
	public VoucherCodec.Packet getSlotData() {
		VoucherCodec.Packet data;
		synchronized (this) {
			int idx;
			idx = findSlot(keyFirst, keySecond, keyThird);
			if (idx < 0) return null;
			// Returns the slot's own Packet, not a copy, so callers share it with the table.
			data = slots.elementAt(idx).data;
		}
		return data;
	}
	
	/**
	 * @return the current day number
	 */
	int currentDay() {
		long millis = System.currentTimeMillis();
		// Whole UTC days since 1970. For example, 86,400,000 ms is day 1.
		return (int) (millis / (24 * 3600L * 1000L));
	}

}
