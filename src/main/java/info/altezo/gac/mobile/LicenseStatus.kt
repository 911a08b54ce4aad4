/*
 * Three outcomes of a license check: not licensed, licensed, unverifiable.
 */
package info.altezo.gac.mobile

enum class LicenseStatus {
    NOT_LICENSED,
    LICENSED,
    CANT_VERIFY
}
