/*
 * Checks TotpGenerator against RFC 6238 results for SHA1, SHA256 and SHA512, that fewer digits
 * keep the low-order ones with zero padding, and that decoding a secret does not depend on the
 * default locale.
 */
package info.altezo.gac.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** RFC 6238, appendix B: the published test vectors. */
class TotpGeneratorTest {
    private val sha1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
    private val sha256 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA===="
    private val sha512 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" +
        "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA="

    /**
     * The counter is seconds / 30 in integer division: 59 gives 1 and 1111111109 gives 37037036.
     */
    private fun code(secret: String, algo: String, digits: Int, seconds: Long) =
        TotpGenerator(secret, digits, algo, 30).generateToken(seconds / 30)

    @Test
    fun rfc6238Vectors() {
        val vectors = listOf(
            59L to listOf("94287082", "46119246", "90693936"),
            1111111109L to listOf("07081804", "68084774", "25091201"),
            1234567890L to listOf("89005924", "91819424", "93441116"),
            2000000000L to listOf("69279037", "90698825", "38618901"),
            20000000000L to listOf("65353130", "77737706", "47863826"))
        for ((time, codes) in vectors) {
            assertEquals(codes[0], code(sha1, "HmacSHA1", 8, time))
            assertEquals(codes[1], code(sha256, "HmacSHA256", 8, time))
            assertEquals(codes[2], code(sha512, "HmacSHA512", 8, time))
        }
    }

    @Test
    fun fewerDigitsKeepTheLowOnesWithLeadingZeros() {
        // 287082 is the low six digits of the 8-digit 94287082; 7081804 is the low seven of
        // 07081804.
        assertEquals("287082", code(sha1, "HmacSHA1", 6, 59))
        assertEquals("7081804", code(sha1, "HmacSHA1", 7, 1111111109))
        // The 6-digit code of 07081804 is 081804, and its leading zero must survive.
        assertEquals("081804", code(sha1, "HmacSHA1", 6, 1111111109))
    }

    @Test
    fun aLowercaseSecretGivesTheSameCodeInATurkishLocale() {
        val locale = Locale.getDefault()
        // In a Turkish locale, locale-sensitive uppercasing turns 'i' into a dotted capital I, so
        // the lowercase secret only matches if decoding ignores the default locale; finally
        // restores the locale for later tests.
        Locale.setDefault(Locale("tr", "TR"))
        try {
            assertEquals(code("IFBEGRCF", "HmacSHA1", 6, 59), code("ifbegrcf", "HmacSHA1", 6, 59))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
