/*
 * Converts four byte-sized words into voucher text and splits a voucher packet into product, site,
 * feature, end-date and version fields after scrambling them in a fixed way. It also holds
 * hashString, which DeviceIdentity uses for its 12-bit device checksum.
 */
package com.fenlerel.msdict.activation;

import com.fenlerel.AppConstants;

public class VoucherCodec {


	public  static class Packet {
		short words[];
		
		public Packet() {
			words = new short[4];
		}
	}
	
	public static String formatVoucher(Packet packet) {
		long num = 0;
		for (int i = 0; i < 4; i++)
			num = (num << 8) | (packet.words[i]);
		StringBuilder buffy = new StringBuilder(11);
		// Digits are appended least significant first, so 258 becomes "85200-00000"; ten digits
		// cover any 32-bit value, since 4294967295 has ten.
		for (int i = 10; i >= 0; i--) {
			if (i == 5)
				buffy.append('-');
			else {
				buffy.append((char)('0' + (num % 10)));
				num /= 10;
			}
		}
		return buffy.toString();
	}
	
	public static boolean decodeVoucher(Packet packet, 
			AppConstants outProductID,
			AppConstants outSiteID,
			AppConstants outFeatures,
			AppConstants outEndDate,
			AppConstants outVersion) {
		short word0 = (short) packet.words[0], word1 = (short) packet.words[1], word2 = (short) packet.words[2];
		short word3 = (short) packet.words[3];
		
		Scrambler scrambler = new Scrambler(word0, word1, word2, word3);
		// The fields are taken from the scrambled words; every mixed word ends in the range 0 to
		// 255.
		scrambler.mix();
		
		word0 = (short) scrambler.word0;
		word1 = (short) scrambler.word1;
		word2 = (short) scrambler.word2;
		word3 = (short) scrambler.word3;
		
		outProductID.value = word0;
		// For example, word1 0xB5 gives site (11 & 7) = 3 and features 5.
		outSiteID.value = (word1 >> 4) & 7;
		outFeatures.value = word1 & 15;
		outEndDate.value = word2 >> 4;
		// For example, word2 0x3A and word3 0x07 give end date 3 and version 0xA07 = 2567.
		outVersion.value = ((word2 & 0xF) << 8) | word3;
		
		// There is no validity check, so any packet decodes and the result is always true.
		return true;
	}
	
	static class Scrambler {
		public int word0;
		public int word1;
		public int word2;
		public int word3;

		public Scrambler(short w0, short w1, short w2, short w3) {
			this.word0 = w0;
			this.word1 = w1;
			this.word2 = w2;
			this.word3 = w3;
		}
		
		// Three rounds of byte mixing.
		public void mix() {
	        // Each step XORs in a shifted neighbour, adds the other three words and keeps the low
	        // 8 bits. Steps use the values already updated, so their order changes the output.
	        this.word3 ^= this.word2 >> 2;
	        this.word3 += this.word2;
	        this.word3 += this.word0;
	        this.word3 += this.word1;
	        this.word3 &= 255;
	        
	        this.word2 ^= this.word1 >> 4;
	        this.word2 += this.word1;
	        this.word2 += this.word3;
	        this.word2 += this.word0;
	        this.word2 &= 255;
	
	        this.word1 ^= this.word0 << 3;
	        this.word1 += this.word0;
	        this.word1 += this.word3;
	        this.word1 += this.word2;
	        this.word1 &= 255;
	        
	        this.word0 ^= this.word2 >> 1;
	        this.word0 += this.word2;
	        this.word0 += this.word3;
	        this.word0 += this.word1;
	        this.word0 &= 255;
	        
	        this.word3 ^= this.word2 >> 3;
	        this.word3 += this.word2;
	        this.word3 += this.word0;
	        this.word3 += this.word1;
	        this.word3 &= 255;
	        
	        this.word2 ^= this.word1 >> 2;
	        this.word2 += this.word1;
	        this.word2 += this.word3;
	        this.word2 += this.word0;
	        this.word2 &= 255;
	        
	        this.word1 ^= this.word0 << 4;
	        this.word1 += this.word0;
	        this.word1 += this.word3;
	        this.word1 += this.word2;
	        this.word1 &= 255;
	        
	        this.word0 ^= this.word2 >> 1;
	        this.word0 += this.word2;
	        this.word0 += this.word3;
	        this.word0 += this.word1;
	        this.word0 &= 255;
	        
	        this.word3 ^= this.word2 >> 2;
	        this.word3 += this.word2;
	        this.word3 += this.word0;
	        this.word3 += this.word1;
	        this.word3 &= 255;
	        
	        this.word2 ^= this.word1 >> 3;
	        this.word2 += this.word1;
	        this.word2 += this.word3;
	        this.word2 += this.word0;
	        this.word2 &= 255;
	
	        this.word1 ^= this.word0 << 2;
	        this.word1 += this.word0;
	        this.word1 += this.word3;
	        this.word1 += this.word2;
	        this.word1 &= 255;
	        
	        this.word0 ^= this.word2 >> 3;
	        this.word0 += this.word2;
	        this.word0 += this.word3;
	        this.word0 += this.word1;
	        this.word0 &= 255;
		}
	}
	
	public static short flagOne = 1;
	public static short flagTwo = 2;
	public static short flagFour = 4;
	public static short flagEight = 8;
	
	/**
	 * Null and the empty string both give 0.
	 */
	public static short hashString(String eStr2) {
        int i2;
        long long1 = 0;

        if (eStr2 == null)
            return (short) 0;

        for (i2 = 0; i2 < eStr2.length(); i2++) {
            // Each character is added, then the value is shifted left 10 and added, then XORed
            // with itself shifted right 6, all kept within 32 bits.
            long1 = (long1 + eStr2.charAt(i2)) & 0xffffffffL;
            long1 = (long1 + ((long1 << 10) & 0xffffffffL)) & 0xffffffffL;
            long1 = long1 ^ (long1 >> 6);
        }
        long1 = (long1 + ((long1) << 3)) & 0xffffffffL;
        long1 = long1 ^ (long1 >> 11);
        long1 = (long1 + ((long1) << 15)) & 0xffffffffL;

        // Only the low 12 bits are kept, so the result is 0 to 4095 and is never negative.
        return (short)(long1 & 0xFFF);
    }
	
}
