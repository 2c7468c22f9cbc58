package money.link.linkaccount

/**
 * The failure that the session callback receives when the redirect carries no customerId.
 */
class LinkError(val statusCode: Int?) : Exception("Link session failed with status $statusCode")
