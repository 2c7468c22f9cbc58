/*
 * Turns numeric payment codes into states.
 */
package money.link.linkaccount.model

/**
 * The payment states that the redirect's paymentStatusCode carries.
 */
enum class PaymentStatus(val code: Int) {
    PENDING(0),
    PROCESSING(1),
    SUCCEEDED(2),
    FAILED(3),
    CANCELED(4);

    companion object {
        /**
         * An unknown code such as 7 gives null, not an exception.
         */
        fun fromInt(code: Int): PaymentStatus? = entries.firstOrNull { it.code == code }
    }
}
