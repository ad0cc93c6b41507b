package xyz.garrira.javid.belvirio.core.permissions

/** Handle for the POST_NOTIFICATIONS runtime prompt.
 *
 *  The controller owns the rules: prompt only while the permission is not
 *  granted, and a "later" choice suppresses repeat prompts for the snooze window.
 */
interface NotificationPermissionController {
    fun shouldPrompt(): Boolean
    fun request()
    /**
     * Used for the sheet's "later" choice, without asking the system.
     */
    fun snooze()
}
