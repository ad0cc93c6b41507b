/*
 * Lists the login wizard's screens in order: phone entry, then code entry, then name.
 */
package xyz.garrira.javid.belvirio.feature.auth

enum class LoginStep {
    PHONE,
    CODE,
    NAME,
}
