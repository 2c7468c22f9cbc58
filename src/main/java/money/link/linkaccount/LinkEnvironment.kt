/*
 * Ties each Link environment to its host; the tests expect DEVELOPMENT and TESTING to open
 * production's page.
 */
package money.link.linkaccount

/**
 * The Link environments; LinkAccountDialog opens the Link Pay page at https://client.<host>.
 */
enum class LinkEnvironment(val host: String) {
    DEVELOPMENT("dev.link.money"),
    TESTING("test.link.money"),
    SANDBOX("sandbox.link.money"),
    PRODUCTION("link.money"),
}
