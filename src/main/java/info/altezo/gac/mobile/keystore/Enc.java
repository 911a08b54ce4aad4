/*
 * Holds one encrypted value as two strings, the version and the ciphertext, read and replaced
 * through plain getters and setters with no checks; both can be null when built with null.
 */
package info.altezo.gac.mobile.keystore;

/**
 * An encrypted value as stored in the account JSON: the encryption version ("1.0") and the
 * Base64 ciphertext.
 */
public class Enc {
    private String version;
    private String data;

    public Enc(String version, String data) {
        this.version = version;
        this.data = data;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
