/*
 * Runs the Link Pay web flow in a Custom Tab and turns the app-link redirect that ends it into a
 * Result<Session> for the caller. create stores the callback in companion state and starts
 * LinkActivity with the Link Pay and redirect URLs as extras, and handleIntent then opens the tab.
 * When the redirect page sends the app link back as an ACTION_VIEW intent, handleIntent matches it
 * against the saved redirect URL. It then parses a Session or LinkError, closes the tab, finishes
 * and invokes the callback. All of this state lives in the companion, so each create replaces the
 * previous session's callback.
 */
package money.link.linkaccount

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

import java.lang.ref.WeakReference

import money.link.linkaccount.model.PaymentStatus
import money.link.linkaccount.model.Session

class LinkActivity : AppCompatActivity() {

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      Log.i(TAG, "In LinkRedirectActivity.onCreate")

      // Without a stored callback no result could be delivered, so the activity drops the static
      // instance and finishes; the early return keeps a handled launch from reaching finish.
      sessionComplete?.let {
         activityInstance = WeakReference(this)
         return handleIntent(intent)
      }
      activityInstance = null
      finish()
   }

   override fun onNewIntent(intent: Intent?) {
      super.onNewIntent(intent)
      Log.i(TAG, "In LinkRedirectActivity.onNewIntent")
      handleIntent(intent)
   }

   private fun handleIntent(intent: Intent?) {
      val appLinkAction: String? = intent?.action
      val appLinkData: Uri? = intent?.data

      Log.i(TAG, "Observing custom tab data")

      // Only the launch intent from create carries the extras; an app-link VIEW intent relies on
      // the redirect URL saved earlier.
      if (Intent.ACTION_VIEW != appLinkAction) {
         intent?.getStringExtra(REDIRECT_URL)?.let {
            Log.i(TAG, "Setting redirect URL to $it")
            redirectUrl = it
         } ?: Log.i(TAG, "handleIntent: Redirect URL not found in intent.")
      }


      Log.i(
         TAG,
         "In LinkRedirectActivity.handleIntent, appLinkAction = $appLinkAction"
      )
      if (Intent.ACTION_VIEW == appLinkAction) {
         val redirectUri: Uri? = runCatching {
            Log.i(TAG, "Redirect URL: $redirectUrl")
            Uri.parse(redirectUrl)
         }.getOrElse {
            Log.i(TAG, "Unable to parse redirect URL")
            null
         }
         Log.i(
            TAG,
            "Redirect handler called with with appLinkData $appLinkData, scheme ${appLinkData?.scheme}, authority ${appLinkData?.authority}, path ${appLinkData?.path}"
         )

         appLinkData?.path?.let {
             if (redirectUri != null &&
                it == redirectUri.path &&
                appLinkData.scheme.equals(redirectUri.scheme, ignoreCase = true) &&
                appLinkData.authority.equals(redirectUri.authority, ignoreCase = true)
             ) {
                Log.i(TAG, "Parsing uri: $appLinkData")

                // Try to parse the result, or produce an error
               val result = runCatching {
                  // A missing customerId throws inside parseSessionResult, so the result becomes a
                  // failure built from the status query parameter.
                  Result.success(parseSessionResult(appLinkData))
               }.getOrElse { Result.failure(parseError(appLinkData)) }

                Log.i(TAG, "Setting session result")
                // The tab is closed before finishing, and clearing redirectUrl makes any later app
                // link fail to match; the callback runs last.
                closeCustomTab()
                finish()
                redirectUrl = null

                sessionComplete?.let {
                   it.invoke(result)
                } ?: Log.e(
                   TAG,
                   "Session Complete callback not set. Unable to make callback."
                )
             }
         } ?: Log.w(TAG, "No URL path found for app link call")
      } else {

         Log.i(TAG, "Parsing Link Pay URL")
         runCatching {
            Uri.parse(intent?.getStringExtra(LINK_PAY_URL))
         }.onFailure {
            Log.i(TAG, "Unable to parse Link Pay URL")
         }.getOrNull()?.let {
            Log.i(TAG, "Opening custom tab")
            openLinkInCustomTab(uri = it)
         }
      }
   }

   private fun openLinkInCustomTab(uri: Uri) {
      val customTabsIntent = CustomTabsIntent.Builder().build().also {
         Log.i(TAG, "Injecting URI as data for intent")
         it.intent.data = uri
      }

      // Mark the custom tab as open so closeCustomTab can dismiss it
      customTabStarted = true
      activityInstance?.get()?.let {
         Log.i(TAG, "Starting custom tabs activity")
         activityResultLauncher.launch(customTabsIntent.intent)
      } ?: Log.w(TAG, "No instance available to open custom tab")
   }

   private fun closeCustomTab() {
      Log.i(TAG, "CloseCustomTab called. CustomTabStarted = $customTabStarted")
      // Returns unless openLinkInCustomTab ran, and the flag is reset first, so repeated calls
      // send at most one dismiss launch.
      if (!customTabStarted) return
      customTabStarted = false
      activityInstance?.get()?.let {
         Log.i(TAG, "Setting up dismiss intent for closeCustomTab")
         activityResultLauncher.launch(null)
      } ?: Log.w(TAG, "No instance available to close custom tab")
   }

   /**
    * Parses the response URI returned after the Link Pay redirect step.
    * If the session was successful, the customer ID will be present as a query parameter.
    */
   private fun parseSessionResult(appLinkData: Uri): Session {
      // For ?customerId=abc&paymentStatusCode=2 this yields customerId abc, a null paymentId and
      // the status from PaymentStatus.fromInt(2).
      return Session(
         customerId = appLinkData.getQueryParameter("customerId")
            ?: throw IllegalStateException(
               "customerId not populated in result"
            ),
         paymentId = appLinkData.getQueryParameter("paymentId"),
         paymentStatus = parsePaymentStatus(appLinkData)
      )
   }

   /**
    * A missing or non-numeric code such as paymentStatusCode=x gives null rather than an error.
    */
   private fun parsePaymentStatus(appLinkData: Uri): PaymentStatus? =
      appLinkData.getQueryParameter("paymentStatusCode")
         ?.toIntOrNull()
         ?.let { PaymentStatus.fromInt(it) }

   private fun parseError(appLinkData: Uri): LinkError {
      // statusCode is null when status is absent or not an integer, e.g. status=abc.
      return LinkError(statusCode = appLinkData.getQueryParameter("status")?.toIntOrNull())
   }



    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; a DESTROYED state ends this activity and other states
     * are only logged.
     */
    private val activityResultLauncher =
        registerForActivityResult(TabManagerStateContract()) { result ->
            if (result == TabManagerState.DESTROYED) {
                Log.i(
                    TAG,
                    "Received DESTROYED result from Custom Tab Manager. Finishing activity."
                )
                finish()
            } else {
                Log.i(TAG, "Result received from Custom Tab Manager: $result")
            }
        }

    companion object {
        private const val TAG = "LinkRedirectActivity"

        const val LINK_PAY_URL = "money.link.linkaccount.LINK_PAY_URL"
        const val REDIRECT_URL = "money.link.linkaccount.REDIRECT_URL"

        /**
         * Static reference to the current instance of {@link LinkActivity}.
         * This is used to open the custom tab and to close it when the session complete callback is called.
         */
        private var activityInstance: WeakReference<LinkActivity>? = null

        private var customTabStarted: Boolean = false
        private var sessionComplete: ((Result<Session>) -> Unit)? = null

        /**
         * Redirect URL saved from the launching intent, matched against the path of incoming app links.
         */
        private var redirectUrl: String? = null

        fun create(
            context: Context,
            linkPayUrl: String,
            redirectUrl: String,
            sessionComplete: (Result<Session>) -> Unit
        ) {
            this.sessionComplete = sessionComplete
            val intent = Intent(context, LinkActivity::class.java)
            intent.putExtra(LINK_PAY_URL, linkPayUrl)
            intent.putExtra(REDIRECT_URL, redirectUrl)
            try {
                // The callback is stored before starting because onCreate finishes at once when
                // none is set; if the activity is not found, the callback stays stored but is
                // never invoked.
                context.startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                Log.e(TAG, "Unexpected LinkActivity not found exception: $exception")
            }
        }
    }

}
