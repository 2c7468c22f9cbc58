/*
 * The two outcomes parseResult reports: DESTROYED for a cancelled result, otherwise UNKNOWN.
 */
package money.link.linkaccount

/**
 * What TabManagerStateContract reads from the Custom Tab's result code.
 */
enum class TabManagerState {
    DESTROYED,
    UNKNOWN,
}
