/*
 * Checks the Link flow under Robolectric. Each test creates a button on a plain host Activity,
 * builds LinkActivity from the intent it started, and then plays app links or tab results into it.
 * Every Result the callback gets goes into results, so the tests can assert exact counts and
 * contents.
 */
package money.link.linkaccount

import android.app.Activity
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent

import money.link.linkaccount.model.PaymentStatus
import money.link.linkaccount.model.Session
import money.link.linkaccount.service.LinkIntegrationService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LinkAccountTest {

    private val redirect = "https://shop.example.com/link/done"
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh host with an empty
     * queue of started activities.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val results = mutableListOf<Result<Session>>()

    /**
     * Every callback Result is appended here, so a missed or repeated delivery shows up in
     * results.
     */
    private fun createButton(environment: LinkEnvironment = LinkEnvironment.SANDBOX, redirectUrl: String = redirect) =
        LinkIntegrationService().createButton("key", environment, host, redirectUrl) { results += it }

    /** Starts a session as the host does and lets Android create LinkActivity from the started intent. */
    private fun startSession(): ActivityController<LinkActivity> {
        createButton()
        // nextStartedActivity takes the intent off the host's queue, so each call to startSession
        // reads its own launch.
        return Robolectric.buildActivity(LinkActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun appLink(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun createButtonStartsLinkActivityWithLinkPayUrl() {
        createButton()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(LinkActivity::class.java.name, intent.component?.className)
        assertEquals("https://client.sandbox.link.money?sessionKey=key&redirect=$redirect",
            intent.getStringExtra(LinkActivity.LINK_PAY_URL))
        assertEquals(redirect, intent.getStringExtra(LinkActivity.REDIRECT_URL))
    }

    @Test
    fun developmentAndTestingFallBackToProduction() {
        // Both environments should give the production host rather than their own dev or test
        // host.
        for (environment in listOf(LinkEnvironment.DEVELOPMENT, LinkEnvironment.TESTING)) {
            createButton(environment)
            assertTrue(shadowOf(host).nextStartedActivity.getStringExtra(LinkActivity.LINK_PAY_URL)!!
                .startsWith("https://client.link.money?"))
        }
    }

    @Test
    fun badRedirectUrlsAreRefused() {
        // The refused cases are plain http, a URL with no host part, and a '*' in the host.
        for (url in listOf("http://shop.example.com/done", "https:done", "https://shop*.example.com/done")) {
            assertTrue(runCatching { createButton(redirectUrl = url) }.exceptionOrNull() is IllegalArgumentException)
        }
        // No intent was started, so each refusal threw before LinkActivity could launch.
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun linkActivityOpensLinkPayPageInCustomTab() {
        val tab = shadowOf(startSession().get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://client.sandbox.link.money?sessionKey=key&redirect=$redirect", tab.dataString)
        // The session extra marks the intent as a Custom Tabs launch rather than a plain browser
        // view.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    @Test
    fun appLinkReturnsSessionAndClosesTab() {
        val controller = startSession()
        val shadow = shadowOf(controller.get())
        // Takes the tab launch off the queue, so the next read is the close request.
        shadow.nextStartedActivityForResult
        controller.newIntent(appLink("$redirect?customerId=c1&paymentId=p1&paymentStatusCode=2"))
        // paymentStatusCode 2 becomes SUCCEEDED through PaymentStatus.fromInt.
        assertEquals(listOf(Result.success(Session("c1", "p1", PaymentStatus.SUCCEEDED))), results)
        val close = shadow.nextStartedActivityForResult.intent
        assertEquals(LinkActivity::class.java.name, close.component?.className)
        // Exact equality, so no flags other than these two were set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, close.flags)
        // After it delivers the session, the activity both closes the tab and finishes.
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun missingOrNonNumericPaymentStatusCodeGivesNoStatus() {
        for (query in listOf("customerId=c1", "customerId=c1&paymentStatusCode=paid")) {
            startSession().newIntent(appLink("$redirect?$query"))
        }
        // Both links keep customerId. A missing status code and the non-numeric "paid" both give a
        // null status.
        assertEquals(List(2) { Result.success(Session("c1", null, null)) }, results)
    }

    @Test
    fun appLinkWithoutCustomerIdGivesLinkError() {
        startSession().newIntent(appLink("$redirect?status=401"))
        startSession().newIntent(appLink("$redirect?status=denied"))
        // A numeric status gives statusCode, as 401 does; a non-numeric one gives null.
        assertEquals(listOf(401, null), results.map { (it.exceptionOrNull() as LinkError).statusCode })
    }

    @Test
    fun otherLinksAndRepeatedLinkAreIgnored() {
        val controller = startSession()
        // Same host as the redirect but a different path, so it is ignored.
        controller.newIntent(appLink("https://shop.example.com/other?customerId=c1"))
        // Same path but a different host, so it is ignored too.
        controller.newIntent(appLink("https://other.example.com/link/done?customerId=c1"))
        assertTrue(results.isEmpty())
        assertFalse(controller.get().isFinishing)
        controller.newIntent(appLink("$redirect?customerId=c1"))
        // The second matching link arrives after the session has finished, so it adds nothing.
        controller.newIntent(appLink("$redirect?customerId=c1"))
        assertEquals(1, results.size)
    }

    @Test
    fun closedTabFinishesLinkActivity() {
        val activity = startSession().get()
        val tab = shadowOf(activity).nextStartedActivityForResult.intent
        // RESULT_OK becomes UNKNOWN, which leaves the activity running.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_OK, null)
        assertFalse(activity.isFinishing)
        // RESULT_CANCELED becomes DESTROYED, which finishes the activity.
        shadowOf(activity).receiveResult(tab, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkActivityWithoutSessionFinishesAtOnce() {
        // Reflection clears sessionComplete with a null receiver, so the field is static;
        // LinkActivity then starts with no callback waiting.
        LinkActivity::class.java.getDeclaredField("sessionComplete").apply { isAccessible = true }.set(null, null)
        val controller = Robolectric.buildActivity(LinkActivity::class.java).setup()
        assertTrue(controller.get().isFinishing)
        // It finishes without ever launching a tab.
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
    }
}
