/*
 * Shared helpers for the Robolectric tests. They pump the main looper, find the visible fragment,
 * and click views then idle so that the work a click posts has run before the next assert. They
 * also read toast text, write real one-page PDFs with PDFBox, build Purchase objects from JSON,
 * and provide a BillingClient subclass whose listeners are called synchronously with OK results.
 */
package com.melteto.pdfexpert

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import androidx.fragment.app.FragmentActivity
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Runs the main looper (its clock too) until the condition holds, while other threads work. */
fun idleUntil(seconds: Long = 30, condition: () -> Boolean) {
    // The deadline is measured in real time, not looper time, so the wait ends after the given
    // seconds however far the simulated clock has moved. check then throws
    // IllegalStateException("timed out").
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * Runs only the tasks that are due now. It does not move the looper clock, unlike idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The fragments shown are children of the fragment in hostId, not of the activity's own manager.
 */
fun FragmentActivity.navFragments(hostId: Int) = supportFragmentManager.findFragmentById(hostId)!!.childFragmentManager.fragments

/**
 * single throws unless exactly one child fragment is visible.
 */
fun FragmentActivity.shown(hostId: Int) = navFragments(hostId).single { !it.isHidden }

fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
    .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun clickInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick().also { idle() }

/**
 * Takes the next started intent off the shadow's queue, so each call sees a later start. It gives
 * null when nothing was started.
 */
fun Activity.startedClass() = shadowOf(this).nextStartedActivity?.component?.className

fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** The text of the latest toast: ToastUtils shows it in a view of its own. */
fun latestToast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/**
 * Creates missing parent folders and writes one Helvetica 12 pt page with 14 pt leading. Each line
 * starts a new line, beginning at (50, 700). An existing file is overwritten.
 */
fun pdf(file: File, vararg lines: String): File {
    file.parentFile.mkdirs()
    PDDocument().use { doc ->
        val page = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, page).use { s ->
            s.beginText(); s.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f); s.setLeading(14f)
            s.newLineAtOffset(50f, 700f)
            lines.forEach { s.showText(it); s.newLine() }
            s.endText()
        }
        doc.save(file)
    }
    return file
}

/**
 * The JSON carries one SKU, purchaseState 0 and the token "token-<sku>", which
 * TestBilling.acknowledged records when the purchase is acknowledged.
 */
fun purchase(sku: String, time: Long, acknowledged: Boolean) = Purchase(
    """{"productIds":["$sku"],"purchaseTime":$time,"purchaseState":0,"acknowledged":$acknowledged,"purchaseToken":"token-$sku"}""", "sig"
)

private val OK = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

/** A test's billing client that connects and answers with what the test gives it. */
class TestBilling(private val purchases: List<Purchase> = emptyList()) : BillingClient() {
    // The sku of the first entry returned by params.zzj() in the last launchBillingFlow call.
    var launched: String? = null
    // The purchase token from the last acknowledgePurchase call.
    var acknowledged: String? = null
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(OK)
    override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = listener.onQueryPurchasesResponse(OK, purchases)
    // Answers every requested SKU with a subscription priced "$1", without any lookup.
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(OK, params.skusList.map { SkuDetails("""{"productId":"$it","type":"subs","price":"$1"}""") })
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = OK.also { launched = params.zzj()[0].sku }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged = params.purchaseToken
        listener.onAcknowledgePurchaseResponse(OK)
    }
    override fun isFeatureSupported(feature: String) = OK
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun endConnection() {}
    // These calls throw UnsupportedOperationException, so any code path that reaches them fails
    // the test.
    override fun queryPurchases(type: String) = throw UnsupportedOperationException()
    override fun consumeAsync(p: com.android.billingclient.api.ConsumeParams, l: com.android.billingclient.api.ConsumeResponseListener) = throw UnsupportedOperationException()
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: com.android.billingclient.api.PriceChangeFlowParams, l: com.android.billingclient.api.PriceChangeConfirmationListener) = throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(type: String, l: com.android.billingclient.api.PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
}
