package io.dordavan.com.coloringbook

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.billingclient.api.BillingStandIn
import com.google.android.gms.ads.AdsStandIn
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.app.BookApp
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import android.os.Looper

/** Base of the tests: Robolectric plays the device, the app starts from its manifest. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: BookApp get() = RuntimeEnvironment.getApplication() as BookApp

    @After
    fun resetProcessState() {
        // A new BookApp starts for every test in the same process: let it give Picasso its context again.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        AdsStandIn.reset()
        BillingStandIn.reset()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Opens the screen that an intent of the app names, as Android would. */
    inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    companion object {
        /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
        fun launch(context: Context): ActivityController<Activity> {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(activityClass, intent).setup()
        }

        /** The texts that the screen shows. */
        fun shownTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
