/*
 * Creates a link-account dialog from the session key, environment and redirect URL, stores it,
 * then shows it in the given context with the caller's callback.
 */
package money.link.linkaccount.service

import android.content.Context
import money.link.linkaccount.LinkAccountDialog
import money.link.linkaccount.LinkEnvironment
import money.link.linkaccount.model.Session

class LinkIntegrationService {

    /**
     * Overwritten on each createButton call, so only the latest dialog stays referenced.
     */
    private lateinit var dialog: LinkAccountDialog

    fun createButton(sessionKey: String,
                     environment: LinkEnvironment,
                     context: Context,
                     redirectUrl: String,
                     sessionComplete: (Result<Session>) -> Unit) {
        dialog = LinkAccountDialog.create(
            sessionKey = sessionKey,
            environment = environment,
            redirectUrl = redirectUrl,
        )

        // The callback is passed straight to the dialog, which delivers the session Result.
        dialog.display(
            context = context,
            sessionComplete = sessionComplete,
        )
    }
}
