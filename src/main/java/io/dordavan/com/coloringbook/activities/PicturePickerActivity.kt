/*
 * Shows a grid of pictures from PicturesAdapter, which is built from the PICKER_TYPE_KEY extra,
 * and sends taps either straight to PaintActivity or through a coin purchase panel. Each onResume
 * reloads the adapter, switches the empty-state text and the forward button, shows the coin
 * balance and asks AdsManager to load the next interstitial. A tap parses the picture name as a
 * product id. Owned products open at once, while others fill buyDialog with image and price and
 * arm bBuy to spend coins from BookApp.prefs. Selecting a picture offers deletion through
 * ImageFiles, then refreshes the grid.
 */
package io.dordavan.com.coloringbook.activities

import android.os.Bundle
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.adapters.PictureClickListener
import io.dordavan.com.coloringbook.adapters.PicturesAdapter
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.ads.AdsManager
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.ads.ImageFiles
import kotlinx.android.synthetic.main.activity_picture_picker.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class PicturePickerActivity : BannerAdActivity(), PictureClickListener, AdsManager.Callback {
    /**
     * Falls back to 1001 when the launching intent has no PICKER_TYPE_KEY extra, and the value is
     * read once, on first access.
     */
    private val pickerType: Int by lazy { intent.getIntExtra("PICKER_TYPE_KEY", 1001) }
    /**
     * Created on first use, with this activity as both the context and the click listener.
     */
    private val picturesAdapter by lazy { PicturesAdapter(this, pickerType, this) }
    private val admobManager: AdsManager by lazy { AdsManager(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touching the lazy property builds AdsManager with this activity as its callback before
        // onResume calls loadNextInterstitial.
        admobManager

        // A failure finding the grid or attaching the adapter only shows a toast, so the buy panel
        // setup below still runs.
        try {
            val gvPictures = findViewById<GridView>(R.id.gv_pics)
            gvPictures.adapter = picturesAdapter
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show()
        }
        // The buy panel starts hidden, and both its close button and a tap on the panel itself
        // hide it again.
        buyDialog.visibility = View.GONE
        ibCloseDialog.setOnClickListener {
            buyDialog.visibility = View.GONE
        }

        buyDialog.setOnClickListener {
            buyDialog.visibility = View.GONE
        }
    }

    override fun getLayoutId() = R.layout.activity_picture_picker

    override fun onResume() {
        super.onResume()

        admobManager.loadNextInterstitial()

        // Refreshing on every resume picks up pictures saved or deleted in other screens, and an
        // empty list hides the forward button because there is nothing to continue with.
        picturesAdapter.refreshPictures()
        if (picturesAdapter.count == 0) {
            findViewById<TextView>(R.id.tvNoImages).visibility = View.VISIBLE
            ib_forward.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvNoImages).visibility = View.GONE
            ib_forward.visibility = View.VISIBLE
        }

        // Re-read on each resume because purchases and rewards change the stored balance.
        tvCoins.text = getString(R.string.coin_price, BookApp.prefs.coins)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onBackClick(view: View) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        onBackPressed()
    }

    override fun onBackPressed() {
        // Going back tells AdsManager to show an ad as soon as one loads and stops its retries,
        // while the forward path sets showOnLoad to false instead.
        admobManager.showOnLoad = true
        admobManager.stopRetrying()
        super.onBackPressed()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onForwardClick(view: View) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        val imageDrawableId = picturesAdapter.getSelectedPicture()

        // An empty id means nothing is selected, so only a toast is shown.
        if (imageDrawableId.isEmpty()) {
            Toast.makeText(this, R.string.nothing_to_show,
                    Toast.LENGTH_SHORT).show()
        } else {
            startActivity<PaintActivity>("IMAGE_DRAWABLE_ID_KEY" to imageDrawableId)
            // The paint screen starts first, then retries stop, the interstitial is requested and
            // showOnLoad is cleared so a later load does not pop an ad.
            admobManager.stopRetrying()
            admobManager.showInterstitial(false)
            admobManager.showOnLoad = false
        }
    }

    override fun onRewardedVideoClosed(isSuccess: Boolean) {

    }

    override fun onPictureClick(position: Int) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        // A name that is not numeric becomes product 0. The number then serves as purchase key,
        // price lookup and drawable resource id.
        val productId = try {
            picturesAdapter.getPictureName(position).toInt()
        } catch (exception: NumberFormatException) {
            0
        }

        if (picturesAdapter.isPurchased(productId)) {
            startActivity<PaintActivity>("IMAGE_DRAWABLE_ID_KEY" to picturesAdapter.getPictureName(position))

        } else {
            val price = picturesAdapter.getPrice(productId)
            findViewById<ImageView>(R.id.ivProduct).setImageResource(productId)
            findViewById<TextView>(R.id.tvPrice).text = getString(R.string.coin_price, price)
            // The listener is replaced on each tap, so it always buys the last picture shown, with
            // price captured in the closure. With 10 coins and price 8, coins drop to 2, the
            // purchase is saved and painting opens, but with 5 coins only a toast appears and
            // nothing changes.
            bBuy.setOnClickListener {
                if (BookApp.prefs.coins >= price) {
                    BookApp.prefs.coins = BookApp.prefs.coins - price
                    BookApp.prefs.savePurchase(productId)
                    startActivity<PaintActivity>("IMAGE_DRAWABLE_ID_KEY" to picturesAdapter.getPictureName(position))
                } else
                    Toast.makeText(this, R.string.not_enough_coins, Toast.LENGTH_SHORT).show()
            }
            buyDialog.visibility = View.VISIBLE
            // An unaffordable price only dims the button to half alpha, and pressing it still runs
            // the listener, which then shows the toast.
            if (BookApp.prefs.coins >= price)
                bBuy.animate().alpha(1f)
            else
                bBuy.animate().alpha(.5f)
        }
    }

    override fun onRewardedVideoFailedToLoad() {

    }

    override fun onPictureSelected(fileName: String) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        showDeleteDialog(fileName)
    }

    private fun showDeleteDialog(fileName: String) {

        alert(R.string.sure_delete, R.string.delete) {
            positiveButton(R.string.yes) {
                ImageFiles.deleteImage(fileName)
                picturesAdapter.refreshPictures()
                // Only the empty case is handled here, and the views are set back when onResume
                // runs.
                if (picturesAdapter.count == 0) {
                    findViewById<TextView>(R.id.tvNoImages).visibility = View.VISIBLE
                    ib_forward.visibility = View.GONE
                }
            }
            negativeButton(R.string.no) {}
        }.show()
    }
}
