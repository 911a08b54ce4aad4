/*
 * Encrypts, decrypts and signs strings with a key derived from one password, and returns Base64
 * text without line breaks. Each call derives the key again. Any failure is swallowed: encrypt and
 * decrypt then return an empty string and sign returns null.
 */
package info.altezo.gaservices;

import android.util.Base64;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private final String mPwd;

    public Crypto(String pwd) {
        mPwd = pwd;
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over the password, with the password's own bytes as salt, 2000
     * iterations and 128 output bits, and wraps the result as an AES key. Returns null if
     * derivation throws.
     */
    public SecretKey deriveKey() {
        SecretKeySpec ret = null;
        try {
            KeySpec spec = new PBEKeySpec(mPwd.toCharArray(),
                    mPwd.getBytes(), 2000, 128);
            SecretKeyFactory f = SecretKeyFactory.getInstance(
                    "PBKDF2withHmacSHA1");

            SecretKey key = f.generateSecret(spec);
            ret = new SecretKeySpec(key.getEncoded(), "AES");
        } catch (Exception e) { }

        return ret;
    }

    /**
     * The IV is the key bytes, so key and IV come only from the password, and the same plain text
     * always gives the same output. decrypt rebuilds the IV the same way.
     */
    public String encrypt(String plain) {
        String result = "";
        try {
            SecretKey key = deriveKey();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key,
                    new IvParameterSpec(key.getEncoded()));

            byte[] cipher = c.doFinal(plain.getBytes());
            result = Base64.encodeToString(cipher, Base64.NO_WRAP);

        } catch (Exception e) { }

        return result;
    }

    public String decrypt(String cipher) {
        String result = "";
        try {
            SecretKey key = deriveKey();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(key.getEncoded()));

            byte[] cipher_bytes = Base64.decode(cipher, Base64.NO_WRAP);
            byte[] plain_bytes = c.doFinal(cipher_bytes);

            result = new String(plain_bytes);

        } catch (Exception e) { }

        return result;
    }

    /**
     * HMAC-SHA1 keyed with the derived key bytes; the same password and load always give the same
     * Base64 tag.
     */
    public String sign(String load) {
        String ret = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(deriveKey());

            ret = Base64.encodeToString(mac.doFinal(load.getBytes()),
                        Base64.NO_WRAP);
        } catch (Exception e) {}

        return ret;
    }
}
