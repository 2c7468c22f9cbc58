package money.link.linkaccount

import android.content.Context
import android.net.Uri
import android.util.Log

import money.link.linkaccount.model.Session

/**
 * Build instances through create, which remaps environment and checks redirectUrl; the constructor
 * does neither.
 */
class LinkAccountDialog(
    private val sessionKey: String,
    private val environment: LinkEnvironment,
    private val redirectUrl: String,
) {

    /**
     * {@link LinkAccountDialog} encapsulates the creation and lifecycle of opening the Link Pay customer flow for
     * connecting and authorizing Link.
     * Link functionality is hosted on a separate web application and the Link Account SDK is used to open the
     * web experience.
     *
     * @constructor {@link LinkAccountDialog.create} creates an instance of {@link LinkAccountDialog}. There are
     * three required parameters:
     *     @param sessionKey The session key to view the Link Pay page.
     *     @param environment The Link Environment to run within (Sandbox or Production).
     *     @param redirectUrl This URL is used by Link after a customer authorizes access on Link Pay.
     *         It must be a properly-formatted https URL in the domain of your application.
     *         It is up to you to host a redirect page.
     *         This URL should host a page with logic to redirect to your application via app-link.
     * @param context The Context within which you will launch the Link Pay web experience.
     * @param sessionComplete your customized callback handler to receive and handle the result of the
     *                        session.
     */

    companion object {
        private const val TAG = "LinkAccountDialog"

        fun create(
            sessionKey: String,
            environment: LinkEnvironment,
            redirectUrl: String,
        ): LinkAccountDialog {
            // DEVELOPMENT and TESTING are not reachable from the SDK, so they fall back to
            // PRODUCTION (not SANDBOX) with only an info log. Every other value passes through
            // unchanged.
            val linkEnvironment: LinkEnvironment =
                if (environment == LinkEnvironment.DEVELOPMENT || environment == LinkEnvironment.TESTING) {
                    Log.i(
                        TAG,
                        "SDK can only connect to SANDBOX and PRODUCTION environments"
                    )
                    LinkEnvironment.PRODUCTION
                } else {
                    environment
                }
            // Throws IllegalArgumentException for a URL that isValidUrl rejects, so no instance is
            // created.
            require(isValidUrl(redirectUrl)) {
                "Redirect URL needs to be a properly-formatted https URL."
            }
            return LinkAccountDialog(
                sessionKey,
                linkEnvironment,
                redirectUrl,
            )
        }

        private fun isValidUrl(url: String): Boolean {
            return try {
                val uri = Uri.parse(url)
                val authority = uri.authority
                if (uri.scheme == "https" && !authority.isNullOrEmpty() && !PATTERN.containsMatchIn(authority)) {
                    return true
                }
                false
            } catch (e: Exception) {
                false
            }
        }

        private val PATTERN = "[!@#$%^&*]".toRegex()
    }

    private val linkPayUrl: String
        get() = "https://client.${environment.host}?sessionKey=${sessionKey}&redirect=${redirectUrl}"

    fun display(
        context: Context,
        sessionComplete: (Result<Session>) -> Unit,
    ) {

        Log.i(
            TAG,
            "Launching Link Activity to maintain Custom Tab flow for: $linkPayUrl"
        )

        // Returns at once. The result arrives later through sessionComplete.
        LinkActivity.create(context, linkPayUrl, redirectUrl, sessionComplete)


    }
}
