/*
 * Derives AES keys from one password with PBKDF2-HMAC-SHA1 at 2000 iterations. encrypt and decrypt
 * exchange Base64 text under a fixed key salted with the password itself. pack and unpack handle
 * raw bytes under a random per-message salt stored in a versioned header, which parseVersion reads
 * back. The HMAC methods sign a string with the password key, or sign the password with a supplied
 * key.
 */
package info.altezo.gac.mobile

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class AesCrypto(private val mPwd: String) {
    companion object {
        // Function to parse the version header
        fun parseVersion(ar: ByteArray): String {
            // Requires two marker bytes, then two ASCII digits, then two more markers; the digits
            // become major.minor, so pack's header reads "1.0", and any other header gives an
            // empty string.
            if( ar[0] == 0xE7.toByte() && ar[1] == 0xE7.toByte()
                && 47 < ar[2] && ar[2] < 58
                && 47 < ar[3] && ar[3] < 58 &&
                ar[4] == 0xE7.toByte() && ar[5] == 0xE7.toByte())
                return "${ar[2] - 48}.${ar[3] - 48}"
            return ""
        }
    }
    private fun randomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        return bytes
    }
    // Derive a key from the password using PBKDF2 with a salt
    private fun deriveCipherKey(keyLen: Int, iv: ByteArray?): KeyMaterial? {
        // A given salt is reused so unpack can rebuild the key pack used; with null, keyLen random
        // bytes are drawn and returned with the key.
        val salt = iv ?: randomBytes(keyLen)
        try {
            // keyLen counts bytes while PBEKeySpec takes bits, so 32 gives an AES-256 key and 16
            // an AES-128 key; any exception yields null.
            val spec = PBEKeySpec(mPwd.toCharArray(), salt, 2000, keyLen * 8)
            val factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1")
            val secretKey = factory.generateSecret(spec)
            return KeyMaterial(SecretKeySpec(secretKey.encoded, "AES"), salt)
        } catch (e: Exception) {
            return null
        }
    }
    // Derive a key from the password using PBKDF2
    fun deriveKey(): SecretKey? {
        try {
            // Salting with the password's own UTF-8 bytes makes the same password always yield the
            // same 16-byte key, which encrypt, decrypt and hmacSha1 share.
            val spec = PBEKeySpec(mPwd.toCharArray(), mPwd.toByteArray(Charsets.UTF_8), 2000, 128)
            val factory = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1")
            val secretKey = factory.generateSecret(spec)
            return SecretKeySpec(secretKey.encoded, "AES")
        } catch (e: Exception) {
            return null
        }
    }
    // Encrypt the input string
    fun encrypt(plain: String): String {
        try {
            // A null key throws at !!, which the catch turns into an empty result; encrypting even
            // an empty string yields one padded block, so empty output only ever means failure.
            val key = deriveKey()!!
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(key.encoded))
            val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: Exception) {
            return ""
        }
    }
    // Decrypt the encrypted string
    fun decrypt(cipher: String): String {
        // An empty result means either a failure, such as bad Base64 or bad padding, or an empty
        // original text.
        return try {
            val key = deriveKey()!!
            val aes = Cipher.getInstance("AES/CBC/PKCS5Padding")
            aes.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(key.encoded))
            String(aes.doFinal(Base64.decode(cipher, Base64.NO_WRAP)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
    // Unpack the packed raw byte array
    fun unpack(data: ByteArray): ByteArray? {
        val version = AesCrypto.parseVersion(data)
        if( version != "1.0" ) {
            App.AppUtil.getApp()?.showToast("Wrong crypto version: $version", App.ToastType.ERROR)
            return null
        }
        // After the six-byte header come a key length byte, that many salt bytes, then the
        // ciphertext; with keyLen 32 the salt spans indices 7..38 and the ciphertext starts at 39.
        val keyLen = data[6].toInt()
        if( keyLen != 32 && keyLen != 16 ) {
            App.AppUtil.getApp()?.showToast("Wrong key length $keyLen", App.ToastType.ERROR)
            return null
        }
        val iv = data.slice( IntRange(7, 6 + keyLen)).toByteArray()
        val blob = data.slice( IntRange(7+keyLen, data.lastIndex)).toByteArray()
        val d = deriveCipherKey(keyLen, iv)?: return null
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // The first 16 salt bytes form the IV, one AES block; a wrong password or damaged blob
            // usually fails the padding check in doFinal and is shown as a toast.
            cipher.init(Cipher.DECRYPT_MODE, d.key, IvParameterSpec( d.salt.slice(IntRange(0, 15)).toByteArray() ))
            val decrypted = cipher.doFinal(blob)
            return decrypted
        } catch (e: Exception) {
            App.AppUtil.getApp()?.showToast("Crypto err: ${e.message}", App.ToastType.ERROR)
            return null
        }
    }
    // Pack the data as version|key length|iv|blob
    fun pack(data: ByteArray): ByteArray? {
        val result = mutableListOf<Byte>()
        result.add(0xE7.toByte()) // marker
        result.add(0xE7.toByte()) // marker
        result.add('1'.code.toByte()) // 1 ver 2
        result.add('0'.code.toByte()) // 0 ver 3
        result.add(0xE7.toByte()) // marker
        result.add(0xE7.toByte()) // marker
        result.add(' '.code.toByte()) // key length 32
        val iv = randomBytes(32) // 32-bytes
        result.addAll(iv.toList()) // iv
        // The random bytes just written serve as the salt, so key and IV can be rebuilt from the
        // packed output alone.
        val d = deriveCipherKey(32, iv)?: return null
        try {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, d.key, IvParameterSpec( d.salt.slice(IntRange(0, 15)).toByteArray() ))
            val encrypted = cipher.doFinal(data)
            result.addAll(encrypted.toList()) // blob
        } catch (e: Exception) {
            App.AppUtil.getApp()?.showToast("Crypto err: ${e.message}", App.ToastType.ERROR)
            return null
        }
        return result.toByteArray()
    }
    // Calculate HMAC for string
    fun hmacSha1(load: String): String? {
        // The same password always gives the same key, so equal input strings give equal
        // signatures; null if key derivation or the MAC fails.
        val key = deriveKey()?: return null
        try {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(key)
            val signatureBytes = mac.doFinal(load.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            return null
        }
    }
    // HMAC of the password, keyed with the base64 encoded secret
    fun hmac(b64: String, algo: String = "HmacSHA1"): String? {
        try {
            // Whitespace is removed so wrapped Base64 still decodes under NO_WRAP; bad Base64 or
            // an unknown algo name yields null.
            val pureb64 = Regex("\\s").replace(b64, "")
            val secretKeyBytes: ByteArray = Base64.decode(pureb64, Base64.NO_WRAP)
            val mac = Mac.getInstance(algo)
            val secretKeySpec = SecretKeySpec(secretKeyBytes, algo)
            mac.init(secretKeySpec)
            val signatureBytes = mac.doFinal(mPwd.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(signatureBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            return null
        }
    }

}
