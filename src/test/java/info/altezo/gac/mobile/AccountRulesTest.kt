/*
 * Checks account rules without the UI: Base32 decoding, defaults for out-of-range stored fields,
 * encryption of codes once a keystore key exists, and sort order. Stored accounts are JSON strings
 * in the "gac_accounts_latest" preferences, keyed by account name.
 */
package info.altezo.gac.mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import devicekeystore.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Test
import java.security.Security
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test
    fun base32DecodesPaddedAndLowerCaseAndRefusesOtherCharacters() {
        // Decoding accepts "=" padding and also lower case with URL-encoded "%3D" padding. "1" is
        // outside the Base32 alphabet, so decoding gives null, and encoding writes no padding.
        val hello = "Hello!".toByteArray()
        assertArrayEquals(hello, Base32.decode("JBSWY3DPEE======"))
        assertArrayEquals(hello, Base32.decode("jbswy3dpee%3D%3D"))
        assertNull(Base32.decode("JBSWY1DPEE"))
        assertEquals("JBSWY3DPEE", Base32.encode(hello))
    }

    @Test
    fun storedAccountsFallBackToDefaultsOutsideTheRanges() {
        val app = Host.app
        val prefs = app.getSharedPreferences("gac_accounts_latest", 0)
        // "odd" has length 12 and step 15 and no algorithm, so it loads as 6, 30 and HmacSHA1.
        // "fine" keeps 8, 60 and HmacSHA512.
        prefs.edit().putString("odd", """{"account":"odd","code":"JBSWY3DPEHPK3PXP","order":3,"len":12,"step":15}""")
            .putString("fine", """{"account":"fine","code":"JBSWY3DPEHPK3PXP","order":1,"algo":"HmacSHA512","len":8,"step":60}""")
            .commit()
        val odd = app.loadAccountFromPrefs("odd", prefs)!!
        assertEquals(listOf(6, 30, "HmacSHA1"), listOf(odd.len, odd.step, odd.algo))
        val fine = app.loadAccountFromPrefs("fine", prefs)!!
        assertEquals(listOf(8, 60, "HmacSHA512"), listOf(fine.len, fine.step, fine.algo))
    }

    @Test
    fun codesAreStoredEncryptedWhenTheKeystoreHasAKey() {
        val app = Host.app
        // Before the provider is added, hasKey() gives null.
        assertNull(App.ksCrypto.hasKey())
        Security.addProvider(AndroidKeyStoreStandIn())
        try {
            // saveAccount returns null on success. The stored JSON then has an empty "code" and an
            // "ecode" object with version "1.0", and findAccount decrypts it back.
            assertNull(app.saveAccount(AccountModel(false, "enc", "JBSWY3DPEHPK3PXP"), true))
            val raw = JSONObject(app.getSharedPreferences("gac_accounts_latest", 0).getString("enc", null)!!)
            assertEquals("", raw.getString("code"))
            assertEquals("1.0", raw.getJSONObject("ecode").getString("version"))
            assertEquals("JBSWY3DPEHPK3PXP", app.findAccount("enc")!!.code)
        } finally {
            Security.removeProvider("AndroidKeyStore")
        }
    }

    @Test
    fun accountsSortByOrderThenUnorderedByName() {
        // Accounts with an order come first by ascending order, c at 2 before b at 5. The
        // unordered ones follow sorted by name, alpha before zeta.
        val sorted = listOf(AccountModel(false, "zeta", "A"), AccountModel(false, "b", "A", 5),
            AccountModel(false, "alpha", "A"), AccountModel(false, "c", "A", 2)).sorted()
        assertEquals(listOf("c", "b", "alpha", "zeta"), sorted.map { it.account })
    }
}
