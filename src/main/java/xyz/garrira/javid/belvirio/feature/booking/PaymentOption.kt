/*
 * Lists the payment choices offered: online, card, and cash.
 */
package xyz.garrira.javid.belvirio.feature.booking

enum class PaymentOption { ONLINE, CARD, CASH }
