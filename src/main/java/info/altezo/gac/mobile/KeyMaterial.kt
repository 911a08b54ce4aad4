/*
 * Holds a secret key together with a salt byte array, both set at construction.
 */
package info.altezo.gac.mobile

import javax.crypto.SecretKey

class KeyMaterial(key: SecretKey, salt: ByteArray) {
    val key: SecretKey = key
    val salt: ByteArray = salt

}
