/*
 * Walks one Link session through under Robolectric and prints each step. The host creates the
 * button, and LinkActivity is built from the intent that was started. The Custom Tab's URL is then
 * read, and an app link is delivered back. Any input can be replaced with a system property.
 */
package money.link.linkaccount

import android.app.Activity
import android.content.Intent
import android.net.Uri

import money.link.linkaccount.service.LinkIntegrationService

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: a host app's part of a Link session under Robolectric. The plain test run leaves it out;
 * run it with `mvn -B test -Dtest=Example` and the link.* properties.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // The default app link is built on this value, so the link still matches the redirect that
        // LinkActivity waits for.
        val redirect = System.getProperty("link.redirect", "https://shop.example.com/link/done")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The callback only prints the Result; it is either a Session or a LinkError.
        LinkIntegrationService().createButton(
            sessionKey = System.getProperty("link.sessionKey", "example-session-key"),
            environment = LinkEnvironment.valueOf(System.getProperty("link.environment", "SANDBOX")),
            context = host,
            redirectUrl = redirect,
        ) { result -> println("Host callback received: $result") }

        // Android starts LinkActivity from the intent that createButton started.
        val linkActivity = Robolectric.buildActivity(LinkActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // The tab was started for a result, so it is read from the for-result queue rather than
        // from nextStartedActivity.
        println("Custom Tab opens: ${shadowOf(linkActivity.get()).nextStartedActivityForResult.intent.dataString}")

        // The browser follows the Link Pay page's redirect back to the app by app link.
        val appLink = System.getProperty("link.appLink", "$redirect?customerId=cus_123&paymentId=pay_456&paymentStatusCode=2")
        println("App link: $appLink")
        // newIntent hands the link to the running activity, which parses it and calls the callback
        // above.
        linkActivity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(appLink)))
    }
}
