/*
 * Converts between byte arrays and Base32 text, where each character's index in DIGITS is a 5-bit
 * value packed most significant bit first. Lengths are truncated to whole units in both
 * directions, and decode returns null on any character outside the alphabet after upper-casing.
 */
package info.altezo.gaservices;

import java.util.Locale;

public class Base32 {
    public static final String DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    //                                   0123456789012345678901234567890123
    //                                             1         2         3

    static int[] getByteBits(int ind) {
        int[] ret = new int[3]; // 0: array index, 1: empty1 bits, 2: empty2 bits
        ret[0] = (ind * 5) / 8;
        int bitsForNextByte = (ind * 5) % 8;
        ret[1] = 8 - (ind * 5) % 8;
        ret[1] = (bitsForNextByte >= 5) ? 0 : 5 - bitsForNextByte;
        ret[2] = bitsForNextByte;

        return ret;
    }

    public static byte[] decode(String base32) {
        // 16 characters give 10 bytes; 3 characters give 1 byte, and their spare bits are dropped.
        byte[] ret = new byte[base32.length() * 5 / 8];
        int bitBand, i = 0;

        if (base32.length() * 5 / 8 == 0) return ret;

        for (char ch : base32.toUpperCase(Locale.ROOT).toCharArray()) {
            bitBand = i * 5 >> 3;
            if (bitBand >= ret.length) break;

            int val = DIGITS.indexOf(ch);
            if (val == -1) {
                info.altezo.gac.mobile.App.AppUtil.logInfo("GAC-BASE", "Bad char " + ch);
                return null;
            }
            int bitsFilled = (i * 5) & 0x07;
            int bitsToFill = 8 - bitsFilled;
            int tmp;
            i++;
            // Shifts the 5 bits so the high byte holds what fits in the current byte: at i=1, 5
            // bits are filled, so 3 bits go to byte 0 and 2 go to the top of byte 1.
            tmp = (val << (bitsToFill + 3)) & 0xFFFF;
            ret[bitBand] |= tmp >> 8 & 0xFF;
            if (bitBand + 1 < ret.length && bitsToFill < 5)
                ret[bitBand + 1] |= tmp & 0xFF;
        }

        return ret;
    }

    public static String encode(byte[] base32) {
        if (base32.length == 0) return "";

        // 10 bytes give 16 characters; since 5*i+5 never exceeds 8*length, every bit read lies
        // inside the array.
        char[] ret = new char[base32.length * 8 / 5];

        for (int i = 0; i < ret.length; i++) {
            int bitBand = i * 5 >> 3;
            int startBit = (i * 5) & 0x07;
            int endBit = 8 - startBit;

            int res = (int) base32[bitBand] & 0xFF;

            // Takes the 5 bits starting at startBit; when fewer than 5 remain in this byte, the
            // rest come from the top of the next byte.
            res = ((res << startBit) & 0xFF) >>> 3;
            if(endBit < 5) {
                int remBits = 5 - endBit;
                res |= ((int) base32[bitBand + 1] & 0xFF) >>> (8 - remBits);
            }
            ret[i] = DIGITS.charAt(res);
        }

        return new String(ret);
    }
}
