/*
 * Tests invoice sharing. generateAndShareInvoice draws the invoice into invoice.png under the
 * cache's images folder and starts a share intent. That intent goes straight to the com.whatsapp
 * package when an activity there accepts PNG sends, and through the system chooser otherwise.
 * install gives Robolectric's package manager the activities that the intents need, and share
 * returns whatever intent the activity started.
 */
package com.syrafen.driver

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import com.syrafen.driver.ui.screens.generateAndShareInvoice
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InvoiceTest {
    /**
     * Three items, so the invoice is 850 px tall.
     */
    private val items = listOf("Rice" to 40.0, "Milk" to 25.5, "Bread" to 10.0)

    /** Shares an invoice from the app's activity; the answer is the intent that went out. */
    private fun share(phone: String): Intent {
        lateinit var sent: Intent
        // With location allowed, the start asks for no permission.
        shadowOf(appContext as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                // Starting an activity that nothing resolves now throws, as on a device.
                shadowOf(appContext as android.app.Application).checkActivities(true)
                // Forgets earlier starts, so nextStartedActivity is the share.
                shadowOf(it).clearNextStartedActivities()
                generateAndShareInvoice(it, phone, items, 15.0)
                sent = shadowOf(it).nextStartedActivity
            }
        }
        val png = BitmapFactory.decodeFile(File(appContext.cacheDir, "images/invoice.png").path)
        assertEquals(800, png.width)
        // Height is 400 plus 50 for each item plus 300: 400 + 150 + 300 = 850 for the three items.
        assertEquals(400 + 3 * 50 + 300, png.height)
        return sent
    }

    private fun assertSharesTheInvoice(intent: Intent) {
        assertEquals("image/png", intent.type)
        val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The image goes out as a content URI under the app's provider authority, ending in
        // invoice.png.
        assertEquals("com.syrafen.driver.provider", uri.authority)
        assertEquals("invoice.png", uri.lastPathSegment)
    }

    private fun install(component: ComponentName, filter: IntentFilter) {
        shadowOf(appContext.packageManager).addActivityIfNotPresent(component)
        // Implicit starts only resolve to activities whose filter has the default category, so it
        // is added to every filter.
        shadowOf(appContext.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun sharesToWhatsAppOrElseThroughAChooser() {
        // The system's chooser is always there; WhatsApp at first is not.
        install(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        // The first share finds no com.whatsapp activity, so the chooser wraps the share intent,
        // which is checked inside EXTRA_INTENT.
        val chooser = share("+201012345678")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertSharesTheInvoice(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!)

        install(ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"), IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/png") })
        // With the com.whatsapp activity installed, the share targets that package, and the local
        // number 01012345678 appears in the jid as +201012345678.
        val sent = share("01012345678")
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("+201012345678@s.whatsapp.net", sent.getStringExtra("jid"))
        assertSharesTheInvoice(sent)
    }
}
