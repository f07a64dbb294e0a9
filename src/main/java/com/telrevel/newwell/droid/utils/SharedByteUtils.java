package com.telrevel.newwell.droid.utils;

public class SharedByteUtils {
	/**
	 * Hexadecimal digits.
	 */
	static final String HEXES = "0123456789ABCDEF";

	/**
	 * Converts an unsigned byte to an integer.
	 * 
	 * @param unsignedByte
	 *            the byte to convert.
	 * @return the integer value.
	 */
	public static int UnsignedByteToInt(byte unsignedByte) {
		// The mask undoes sign extension and gives 0..255 for every byte.
		return unsignedByte & 255;
	}
	
	/**
	 * Converts unsigned byte-pair (LSB, MSB) to an integer.
	 * 
	 * @param lsb
	 *            the low byte to convert
	 * @param msb
	 *            the high byte to convert
	 * @return the integer value.
	 */
	public static int UnsignedBytesToInt(byte lsb, byte msb) {
		int l = lsb & 255;
		int h = msb & 255;
		// The pair is little-endian: lsb 0x34 and msb 0x12 give 0x1234 = 4660.
		return l + h * 256;
	}

	/**
	 * Converts a big endian byte-array to an integer value.
	 * 
	 * @param b
	 *            the byte-array to convert.
	 * @param offset
	 *            the element to start at.
	 * @return the integer value.
	 */
	public static final int BigEndianByteArrayToInt(byte[] b, int offset) {
		// Reads four bytes starting at offset, and all four must exist. A first byte of 0x80 or
		// more gives a negative int.
		return (b[offset++] & 255) << 24 | (b[offset++] & 255) << 16
				| (b[offset++] & 255) << 8 | b[offset++] & 255;
	}

	/**
	 * Converts a little endian byte-array to an integer value.
	 * 
	 * @param b
	 *            the byte-array to convert.
	 * @param offset
	 *            the element to start at.
	 * @return the integer value.
	 */
	public static final int LittleEndianByteArrayToInt(byte[] b, int offset) {
		// Same as above, but here the byte at offset is the least significant.
		return b[offset++] & 255 | (b[offset++] & 255) << 8
				| (b[offset++] & 255) << 16 | (b[offset++] & 255) << 24;
	}

	/**
	 * Converts the byte-array into a result of hexadecimal representation of
	 * the bytes.
	 * 
	 * @param raw
	 *            the byte-array to convert.
	 * @return the hex string.
	 */
	public static String GetHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
	
		final StringBuilder hex = new StringBuilder(raw.length * 2);
	
		// The high nibble comes first, in upper case. An empty array gives an empty string.
		for (byte b : raw) {
			hex.append(HEXES.charAt((b & 240) >> 4)).append(
					HEXES.charAt(b & 15));
		}
	
		return hex.toString();
	}
	
	/**
	 * Converts the byte-array into a result of hexadecimal representation of
	 * the bytes.
	 * 
	 * @param raw
	 *            the byte-array to convert.
	 * @param separator String used as byte separator
	 * @return the hex string.
	 */
	public static String GetHex(byte[] raw, String separator) {
		if (raw == null) {
			return null;
		}
		
		if (separator == null) {
			return GetHex(raw);
		}
	
		// The capacity is only a starting size, and the builder grows as needed.
		final StringBuilder hex = new StringBuilder((raw.length + separator.length()) * 2);
	
		for(int i = 0; i < raw.length; i++) {
			byte b = raw[i];
			hex.append(HEXES.charAt((b & 240) >> 4)).append(HEXES.charAt(b & 15));
			// The separator goes only between bytes, never after the last one.
			if (i < raw.length - 1) {
				hex.append(separator);
			}
		}
		
		return hex.toString();
	}
	
	/**
	 * Converts a byte[] object to int[] by converting the byte values to unsigned ints.
	 * @param bytes Input data stream represented by byte array.
	 * @return Output data stream represented by int array.
	 */
	public static int[] ToIntArray(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		
		int[] integers = new int[bytes.length];
		for(int i = 0; i < bytes.length; i++) {
			integers[i] = UnsignedByteToInt(bytes[i]);
		}
		return integers;
	}

}
