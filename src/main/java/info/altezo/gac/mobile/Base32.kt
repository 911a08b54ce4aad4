/*
 * Converts between byte arrays and unpadded base32 text that uses the uppercase letters and the
 * digits 2 to 7. decode removes "=" and its URL-escaped form "%3D", uppercases the rest, and
 * shifts five bits per character into a bit buffer that is emptied one byte at a time. encode
 * instead reads each five-bit group directly from the byte array. The two methods share only the
 * alphabet.
 */
package info.altezo.gac.mobile

import java.util.Locale

object Base32 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun decode(base32p: String): ByteArray? {
        var base32 = base32p
        base32 = base32.replace("=", "", ignoreCase = true)
        base32 = base32.replace("%3D", "", ignoreCase = true)
        // The output size is floor(chars * 5 / 8), so 16 characters give 10 bytes and leftover
        // bits are dropped. Input shorter than two characters returns an empty array at once.
        val ret = ByteArray(base32.length * 5 / 8)
        if (ret.isEmpty()) {
            return ret
        }
        var bitBuffer: Int
        var currentByte: Int
        var bitBufferSize: Int
        bitBuffer = 0
        currentByte = 0
        bitBufferSize = 0
        base32 = base32.uppercase(Locale.ROOT)
        for (aChar in base32.toCharArray()) {
            if (currentByte >= ret.size) {
                break
            }
            val v: Int
            v = ALPHABET.indexOf(aChar).let {
                if (it == -1) {
                    // A character outside the alphabet makes all of decode return null, because
                    // the return inside let leaves the enclosing function.
                    return null
                }
                it
            }
            bitBufferSize += 5
            bitBuffer = bitBuffer shl 5 or v
            if (bitBufferSize >= 8) {
                // This takes the top 8 of the buffered bits. The bits still pending are then
                // pre-loaded into the top of the next byte. The next OR writes the same bits
                // again, so they stay consistent.
                ret[currentByte] = (ret[currentByte].toInt() or (bitBuffer shr bitBufferSize - 8)).toByte()
                currentByte++
                bitBufferSize -= 8
                if (currentByte < ret.size) {
                    ret[currentByte] = (ret[currentByte].toInt() or (bitBuffer shl 8 - bitBufferSize)).toByte()
                }
            }
        }
        return ret
    }

    fun encode(base32: ByteArray): String {
        if (base32.isEmpty()) {
            return ""
        }
        // The length is ceil(8n / 5), so 1 byte gives 2 characters and 10 bytes give 16.
        val result = CharArray(8 * base32.size / 5 + if (8 * base32.size % 5 != 0) 1 else 0)
        for (i in result.indices) {
            val bitOffset = i * 5
            var byteIndex = bitOffset shr 3
            val shift = bitOffset and 7
            val bitsInByte = 8 - shift
            // take five bits starting at bitOffset, borrowing from the next byte when needed
            var bitValue = ((base32[byteIndex].toInt() and 0xff) shl shift and 0xff) ushr 3
            // When fewer than five bits are left in this byte, the rest come from the top of the
            // next byte, or zero past the end. For i = 1, the offset is 5 and bitsInByte is 3, so
            // the low three bits of byte 0 are joined to the top two bits of byte 1.
            if (bitsInByte < 5) {
                byteIndex++
                val next = if (byteIndex < base32.size) base32[byteIndex].toInt() else 0
                bitValue = bitValue or ((next and 0xff) ushr (8 - (5 - bitsInByte)))
            }
            result[i] = ALPHABET[bitValue]
        }
        return String(result)
    }
}
