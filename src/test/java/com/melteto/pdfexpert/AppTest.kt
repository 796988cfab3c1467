/*
 * Robolectric tests of the start flow, the bottom navigation of MainActivity and its billing
 * start-up. The purchase state lives in static fields of MainActivity. tearDown therefore resets
 * purchased and productId after each test, so no test sees an earlier test's purchase.
 */
package com.melteto.pdfexpert

import android.content.Intent
import android.os.Looper
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lzy.okgo.OkGo
import com.lzy.okgo.cookie.CookieJarImpl
import com.melteto.pdfexpert.activity.GuideActivity
import com.melteto.pdfexpert.activity.MainActivity
import com.melteto.pdfexpert.activity.SellActivity
import com.melteto.pdfexpert.fragment.ConvertPdfFragment
import com.melteto.pdfexpert.fragment.PdfConvetrtFragment
import com.melteto.pdfexpert.fragment.ReaderFragment
import com.melteto.pdfexpert.fragment.SettingFragment
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After
    fun tearDown() {
        MainActivity.purchased = false
        MainActivity.productId = ""
    }

    @Test
    fun startStepsThroughTheGuideIntoMain() {
        // Robolectric builds the application class from the manifest; its start-up has installed a
        // cookie jar on OkGo's client.
        assertTrue(RuntimeEnvironment.getApplication() is PdfExpertApplication)
        assertTrue(OkGo.getInstance().getOkHttpClient().cookieJar() is CookieJarImpl)
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val banner = guide.findViewById<Banner<*, *>>(R.id.banner_guide)
        assertEquals(0, banner.currentItem)
        guide.click(R.id.tv_next)
        assertEquals(1, banner.currentItem)
        guide.click(R.id.tv_next)
        assertEquals(2, banner.currentItem)
        // Still open after the second tap; only the tap on the last page leaves the guide.
        assertFalse(guide.isFinishing)
        guide.click(R.id.tv_next)
        val main = shadowOf(guide).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("TurnToSell", false))
        assertTrue(guide.isFinishing)
    }

    @Test
    fun bottomNavigationSwitchesKeptFragments() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<BottomNavigationView>(R.id.bnv_main)
        // The reader tab is the start destination.
        val reader = main.shown(R.id.fragment_host)
        assertTrue(reader is ReaderFragment)
        // Each tab switch must show a fragment of the listed type.
        for ((id, type) in listOf(R.id.pdfConvertFragment to PdfConvetrtFragment::class, R.id.convertPdfFragment to ConvertPdfFragment::class, R.id.settingFragment to SettingFragment::class)) {
            nav.selectedItemId = id
            idle()
            assertEquals(type, main.shown(R.id.fragment_host)::class)
        }
        nav.selectedItemId = R.id.readerFragment
        idle()
        // Coming back yields the very same reader instance. FixFragmentNavigator hides fragments
        // instead of replacing them, so all four tabs' fragments remain in the host.
        assertSame(reader, main.shown(R.id.fragment_host))
        assertEquals(4, main.navFragments(R.id.fragment_host).size)
    }

    @Test
    fun billingRetriesAFewTimesWithoutGooglePlay() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        val first = main.connectionNum
        // idleFor runs every main-looper task that falls due within the span, including delayed
        // reconnects.
        looper.idleFor(Duration.ofMinutes(10))
        val last = main.connectionNum
        assertTrue(last > first)
        looper.idleFor(Duration.ofHours(2))
        assertEquals(last, main.connectionNum)
        assertFalse(MainActivity.purchased)
    }

    @Test
    fun unpaidStartFromTheGuideOpensTheSellPage() {
        // TurnToSell as the guide sends it.
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("TurnToSell", true)).create()
        // Set after create() and before start(); the test relies on the purchase query happening
        // after this point.
        controller.get().billingClient = TestBilling()
        controller.start().resume()
        idle()
        // With no purchase found, TurnToSell leads to SellActivity and the extra is removed from
        // the intent.
        assertEquals(SellActivity::class.java.name, controller.get().startedClass())
        assertFalse(controller.get().intent.hasExtra("TurnToSell"))
    }

    @Test
    fun purchaseFoundAtStartIsShownInSettings() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("TurnToSell", true)).create()
        val main = controller.get()
        // TestBilling returns one pdfexpert_year purchase with purchase time 1_000.
        main.billingClient = TestBilling(listOf(purchase("pdfexpert_year", 1_000L, true)))
        controller.start().resume()
        main.findViewById<BottomNavigationView>(R.id.bnv_main).selectedItemId = R.id.settingFragment
        idle()
        assertTrue(MainActivity.purchased)
        assertEquals(1_000L, MainActivity.purchaseTime)
        // contains rather than equals, so productId may hold more than this id.
        assertTrue(MainActivity.productId.contains("pdfexpert_year"))
        assertTrue(main.text(R.id.tv_state).startsWith("Valid Until:"))
        // A found purchase cancels the TurnToSell jump to SellActivity.
        assertNull(main.startedClass())
    }
}
