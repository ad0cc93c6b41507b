package xyz.garrira.javid.belvirio.domain.model.business

/**
 * The families categories fall into; the explore filter sends a group's name as the list's
 * `category` key.
 */
enum class BusinessCategoryGroup {
    MEDICAL, DENTAL, HEALTH, BEAUTY, PROFESSIONAL, EDUCATION, TRADES, OTHER
}
