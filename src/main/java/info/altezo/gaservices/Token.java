/*
 * Produces time-based numeric one-time codes. A Base32 secret keys an HMAC-SHA1 MAC, the counter
 * is the current time in 30-second steps, and the hash is cut down to mLen decimal digits, padded
 * with leading zeros. generateTokenArray returns the codes for neighbouring windows, and
 * generateToken returns the current one.
 */
package info.altezo.gaservices;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Token
{

    private int mLen = 0;
    private Mac mMac = null;

    public Token(String secret, int len) {
        mLen = len;
        // If the secret does not decode or the MAC cannot be set up, the exception is swallowed;
        // doFinal then fails in generateToken, which returns an empty string.
        try {
            mMac = Mac.getInstance("HmacSHA1");
            byte[] dec = Base32.decode(secret);
            mMac.init(new SecretKeySpec(dec, "HmacSHA1"));
        } catch (Exception e) {
        }
    }
    public Token(Mac mac, int len) {
        mLen = len;
        mMac = mac;
    }

    private String addZeroes(int n) {
        // Left-pads to mLen digits; for example, 1234 with mLen 6 becomes "001234".
        String str = Integer.toString(n);
        for (int i = str.length(); i < mLen; i++) {
            String zeros = "0";
            str = zeros + str;
        }
        return str;
    }
    private byte[] longToBytes(long x) {
        // The counter is encoded as 8 big-endian bytes before it is fed to the MAC.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }
    public ArrayList<String> generateTokenArray(int steps) {
        // The counter counts 30-second windows since the epoch. With steps 1 the list holds three
        // codes: previous, current and next window, in that order.
        long now = System.currentTimeMillis() / 30000;
        long cur;

        ArrayList<String> list = new ArrayList<>();
        for (int i = -steps; i <= steps; i++) {
            cur = now + i;
            list.add(generateToken(cur));
        }
        return list;
    }
    /**
     * Get int from byte array from hashed data
     * @param hash The hashed data
     * @param offset Offset used from hash function
     * @return Int made from hash
     */
    public static int getIntFromHash(final byte[] hash, final int offset) {
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 12 34 56 78 give
        // 0x12345678.
        final int b1 = (hash[offset + 0] & 0xFF) << 24;
        final int b2 = (hash[offset + 1] & 0xFF) << 16;
        final int b3 = (hash[offset + 2] & 0xFF) << 8;
        final int b4 = hash[offset + 3] & 0xFF;
        return b1 | b2 | b3 | b4;
    }
    public String generateToken() {
        return generateTokenArray(0).get(0);
    }
    public String generateToken(long intFactor) {
        String code = "";

        byte[] text = longToBytes(intFactor);
        byte[] hash = null;
        try {
            hash = mMac.doFinal(text);
        } catch (Exception e) {  }

        if (hash != null) {
            // The low four bits of the last byte pick an offset from 0 to 15, so with a 20-byte
            // SHA-1 hash the four bytes read always fit.
            int offset = hash[hash.length - 1] & 0x0F;
            // Clear the most significant (sign) bit
            int intatoffset = getIntFromHash(hash, offset) & 0x7fffffff;
            int power = 1;
            for(int i=0; i<mLen; i++) {
                power *= 10;
            }
            // For mLen 6, power is 1000000, so 123456789 becomes 456789, padded to six digits.
            int tok = intatoffset % power;
            code = addZeroes(tok);
        }
        return code;
    }
}
