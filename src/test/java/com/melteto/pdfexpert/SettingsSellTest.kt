/*
 * Covers the settings tab, the web page screen, the isPurchased helpers and SellActivity's
 * purchase flow. setUp routes requests for the app's API host to the local server, so background
 * calls such as events reach it. tearDown clears the static purchase state on MainActivity so that
 * each test starts unpaid.
 */
package com.melteto.pdfexpert

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.RadioButton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melteto.pdfexpert.activity.GuideActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity
import com.melteto.pdfexpert.activity.WebActivity
import com.melteto.pdfexpert.fragment.SettingFragment
import com.melteto.pdfexpert.server.ConversionApiServer
import com.melteto.pdfexpert.utils.PublicHelper2
import com.melteto.pdfexpert.utils.isPurchased
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingsSellTest {
    /**
     * One day in milliseconds, used to build the expected expiry dates.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun setUp() {
        ConversionApiServer.pointAppHere()
    }

    @After
    fun tearDown() {
        MainActivity.purchased = false
        MainActivity.productId = ""
    }

    /**
     * Selects the settings item in the bottom navigation and idles so that SettingFragment is the
     * visible fragment before the caller looks up its views.
     */
    private fun settings() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
        it.findViewById<BottomNavigationView>(R.id.bnv_main).selectedItemId = R.id.settingFragment
        idle()
    }

    /**
     * Builds the expected state label the same way the screen formats it: the prefix followed by a
     * yyyy.MM.dd date.
     */
    private fun validUntil(millis: Long) = "Valid Until:" + SimpleDateFormat("yyyy.MM.dd").format(Date(millis))

    @Test
    fun settingsShowVersionStateAndLinks() {
        val main = settings()
        assertEquals("App Version:V1.0.0", main.text(R.id.tv_app_version))
        // While unpaid, the state text is empty but still clickable, and the click leads to
        // SellActivity.
        assertEquals("", main.text(R.id.tv_state))
        main.click(R.id.tv_state)
        assertEquals(SellActivity::class.java.name, main.startedClass())
        // Each link opens WebActivity with the page's title and address as the Title and Url
        // extras.
        for ((id, title) in listOf(R.id.tv_privacy_policy to "Privacy Policy", R.id.tv_terms_of_use to "Terms of Use")) {
            main.click(id)
            val web = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            assertEquals(title, web.getStringExtra("Title"))
            assertTrue(web.getStringExtra("Url")!!.startsWith("https://docs.example/"))
        }
    }

    @Test
    fun validUntilFollowsThePlan() {
        MainActivity.purchased = true
        MainActivity.purchaseTime = 1_700_000_000_000L
        val main = settings()
        val setting = main.shown(R.id.fragment_host) as SettingFragment
        // productId holds a JSON array of SKUs, and the SKU sets the plan length. For example,
        // month gives 1_700_000_000_000 + 30 × 86_400_000 = 1_702_592_000_000. An unknown SKU adds
        // 0 days, so the date is the purchase date itself.
        for ((sku, days) in listOf("pdfexpert_month" to 30, "pdfexpert_halfyear" to 180, "pdfexpert_year" to 365, "other" to 0)) {
            MainActivity.productId = "[\"$sku\"]"
            // updateState is called directly so that each SKU is shown without rebuilding the
            // activity.
            setting.updateState()
            assertEquals(validUntil(MainActivity.purchaseTime + days * day), main.text(R.id.tv_state))
        }
    }

    @Test
    fun webScreenShowsItsTitleAndUrl() {
        val intent = Intent().putExtra("Title", "Terms of Use").putExtra("Url", "https://docs.example/terms")
        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        assertEquals("Terms of Use", web.text(R.id.tv_middle))
        assertEquals("https://docs.example/terms", shadowOf(web.findViewById<WebView>(R.id.wv_body)).lastLoadedUrl)
        // The left title button closes the web screen.
        web.click(R.id.tv_left)
        assertTrue(web.isFinishing)
    }

    @Test
    fun isPurchasedOpensTheSellPageOnlyWhenUnpaidWithAContext() {
        val activity = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        // With no context, both helpers report false and start nothing.
        assertFalse(isPurchased())
        assertFalse(PublicHelper2.isPurchased2())
        assertNull(activity.startedClass())
        assertFalse(isPurchased(activity))
        // With a context and no purchase, isPurchased starts SellActivity for a result with
        // request code 100 and returns false.
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertEquals(SellActivity::class.java.name, activity.startedClass())
        MainActivity.purchased = true
        // Once purchased, it returns true and starts nothing.
        assertTrue(isPurchased(activity))
        assertTrue(PublicHelper2.isPurchased2())
        assertNull(activity.startedClass())
    }

    @Test
    fun buyingShowsTheSubscriptionInSettings() {
        val main = settings()
        // The activity is only created at this point, so billingClient can be swapped for
        // TestBilling before start and resume make the activity use it.
        val controller = Robolectric.buildActivity(SellActivity::class.java).create()
        val sell = controller.get()
        val billing = TestBilling()
        sell.billingClient = billing
        controller.start().resume()
        // Advances the looper clock by six seconds so that work delayed during start and resume
        // has run before the buy button is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        sell.findViewById<RadioButton>(R.id.rb_vip_month).isChecked = true
        sell.click(R.id.tv_btn_buy)
        assertEquals("pdfexpert_month", billing.launched)

        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The purchase is reported as not yet acknowledged, so SellActivity acknowledges it with
        // its token. It then finishes and marks the app purchased. The settings screen, which is
        // still open, now shows the 30-day expiry.
        sell.purchasesUpdatedListener.onPurchasesUpdated(ok, mutableListOf(purchase("pdfexpert_month", 1_700_000_000_000L, false)))
        idle()
        assertEquals("token-pdfexpert_month", billing.acknowledged)
        assertTrue(sell.isFinishing)
        assertTrue(MainActivity.purchased)
        assertEquals(validUntil(1_700_000_000_000L + 30 * day), main.text(R.id.tv_state))
        // The events are posted in the background, so the test waits until the server has recorded
        // both names.
        idleUntil { ConversionApiServer.events.map { it["event"] }.containsAll(listOf("sellpage", "buy_success")) }
    }

    @Test
    fun cancelledPurchaseAndCloseLeaveTheSellPage() {
        val sell = Robolectric.buildActivity(SellActivity::class.java).setup().get()
        // With the default billing client, which has not connected here, buying only toasts an
        // error.
        sell.click(R.id.tv_btn_buy)
        assertEquals("Google Play not connected.", latestToast())
        val cancelled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build()
        // A USER_CANCELED result toasts and leaves the page open. Only the close icon finishes it.
        sell.purchasesUpdatedListener.onPurchasesUpdated(cancelled, null)
        idle()
        assertEquals("Transaction cancelled", latestToast())
        assertFalse(sell.isFinishing)
        sell.click(R.id.iv_close)
        assertTrue(sell.isFinishing)
    }
}
