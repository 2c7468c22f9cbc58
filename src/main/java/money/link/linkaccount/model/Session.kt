package money.link.linkaccount.model

/**
 * The result of a completed Link session, parsed from the redirect's app link.
 */
data class Session(
    val customerId: String,
    val paymentId: String?,
    val paymentStatus: PaymentStatus?,
)
