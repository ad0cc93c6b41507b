/*
 * A key function that returns null for every item it receives.
 */
package xyz.garrira.javid.belvirio.feature.explore

internal val InsuranceNullKey: (Any?) -> Any? = { null }
