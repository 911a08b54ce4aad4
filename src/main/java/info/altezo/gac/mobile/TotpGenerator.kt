/*
 * Generates time-based one-time codes from a base32 secret. init decodes the secret and prepares
 * an HMAC. generateToken hashes the step counter as 8 big-endian bytes, applies dynamic truncation
 * and zero-pads the result to digits. generateTokenArray gets the counter by dividing the
 * NTP-corrected time by the sanitized period.
 */
package info.altezo.gac.mobile

import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class TotpGenerator(secret: String, digits: Int, algorithm: String, period: Int) {
    private var mac: Mac? = null
    private val period: Int
    private val digits: Int
    private val algorithm: String


    private fun zeroPad(input: Int): String {
        val asString = input.toString()
        val pad = digits - asString.length
        // With 6 digits, 4217 becomes "004217".
        return if (pad > 0) "0".repeat(pad) + asString else asString
    }

    fun generateToken(time: Long): String {
        val msg: ByteArray? = toBytes(time)
        var hash: ByteArray? = null
        try {
            hash = mac!!.doFinal(msg)
        } catch (e: Exception) {
        }
        if (hash == null) {
            // An empty string comes back when the Mac could not be created or initialised, because
            // doFinal then throws and the exception is caught.
            return ""
        }
        // The low four bits of the last byte choose an offset from 0 to 15, and four bytes are
        // read starting there.
        val offset: Int = hash[hash.size - 1].toInt() and 0xf
        // 10 to the power of digits
        var modulus = 1
        repeat(digits) { modulus *= 10 }
        // The mask clears the sign bit. With 6 digits, 1234567890 becomes 567890.
        val binary: Int = (bytesToInt(hash, offset) and 0x7fffffff) % modulus
        return zeroPad(binary)
    }

    fun generateTokenArray(size: Int): ArrayList<String> {
        // With a period of 30, 95000 ms gives counter 3.
        val time: Long = SntpClient.getCorrectedCurrentTime() / (AccountModel.sanitizeStep(period) * 1000L)
        val ret = ArrayList<String>()
        // Returns 2 * size + 1 codes running from size steps back to size steps ahead, with the
        // current code at index size.
        for (i in -size..size) {
            ret.add(generateToken(time + i))
        }
        return ret
    }

    val currentToken: String
        get() = generateTokenArray(0)[0]

    private fun toBytes(timeUnit: Long): ByteArray {
        return ByteBuffer.allocate(8).putLong(timeUnit).array()
    }

    companion object {

        fun bytesToInt(bytes: ByteArray, offset: Int): Int {
            return bytes[offset + 0].toInt() and 0xff shl 24 or
                    (bytes[offset + 1].toInt() and 0xff shl 16) or
                    (bytes[offset + 2].toInt() and 0xff shl 8) or
                    (bytes[offset + 3].toInt() and 0xff)
        }
    }

    init {
        this.digits = digits
        this.algorithm = algorithm
        this.period = AccountModel.sanitizeStep(period)
        try {
            mac = Mac.getInstance(algorithm)
            // If decoding or key setup fails, the error is caught here and generateToken later
            // returns an empty string.
            mac!!.init(SecretKeySpec(Base32.decode(secret), algorithm))
        } catch (e: Exception) {
        }
    }
}
