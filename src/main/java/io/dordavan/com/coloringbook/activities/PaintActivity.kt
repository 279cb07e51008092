/*
 * Shows one line drawing, lets the user pick a colour and flood-fills the tapped area in native
 * code, and also runs a small coin economy around a purchasable super brush and a rewarded video.
 * The drawing is loaded into originalBitmap, a mutable copy in currentBitmap is shown in ivImage,
 * a lifted touch is mapped into touchX and touchY, and FloodFillTask passes those with brushColor
 * to the native floodFill before showing the bitmap again. Saving writes the view to a PNG, then
 * either opens sharing or finishes. The rewarded video sets lastRewardedTime, which drives a 60
 * second cooldown shown by showRewardTimer.
 */
package io.dordavan.com.coloringbook.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.Drawings
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.ads.AdsManager
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.ads.ImageStore
import io.dordavan.com.coloringbook.widgets.TouchImageView
import kotlinx.android.synthetic.main.activity_paint.*
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import java.io.File
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.timer

class PaintActivity : BannerAdActivity(), View.OnClickListener, View.OnTouchListener,
    AdsManager.Callback {

    /**
     * Only a rewarded close records the time and shows the reward overlay, which starts the
     * cooldown. Either way showRewardTimer then refreshes the button, so an unrewarded close
     * leaves it enabled if no cooldown is running.
     */
    override fun onRewardedVideoClosed(isRewarded: Boolean) {
        if (isRewarded) {
            BookApp.prefs.lastRewardedTime = System.currentTimeMillis()
            showCoinReward()
        }

        showRewardTimer()
    }

    companion object {
        /**
         * Loading in the companion init runs once, when the class is first used, so the library is
         * present before constructor or floodFill are called.
         */
        init {
            System.loadLibrary("jnibitmap")
        }
    }

    /**
     * Zero means no colour is chosen, and onTouch starts no fill while it is zero.
     */
    private var brushColor: Int = 0
    private lateinit var currentBitmap: Bitmap
    /**
     * Pixel coordinates in the bitmap. They are written on the UI thread by updateTouchPosition
     * and read on a background thread by FloodFillTask.
     */
    private var touchX: Int = 0
    private var touchY: Int = 0
    private var touchHintPending: Boolean = false
    /**
     * Y positions of the colour brushes at rest and raised. They are filled in after layout in
     * onCreate.
     */
    private var brushRestY: Float = 0f
    private var brushActiveY: Float = 0f
    /**
     * The super brush moves sideways instead, between these two X positions.
     */
    private var superBrushRestX: Float = 0f
    private var superBrushActiveX: Float = 0f
    private var rewardTimer: Timer? = null
    /**
     * Non-null while a fill runs. It stops a second fill from starting and keeps resetCanvas from
     * recycling the bitmap being filled.
     */
    private var fillTask: FloodFillTask? = null
    /**
     * View id of the selected brush, or 0 when none is selected. A second click on the same brush
     * deselects it.
     */
    private var selectedBrushId: Int = 0

    private val drawableIdExtra: String by lazy {
        intent.getStringExtra("IMAGE_DRAWABLE_ID_KEY") ?: ""
    }

    /**
     * An extra containing ".png" in any case is loaded through ImageStore as a file, and its path
     * is kept so saving overwrites that file. Any other extra is parsed as an integer and looked
     * up in Drawings.ids, with drawing01 used when the id is absent. The value is null only if
     * ImageStore returns null.
     */
    private val originalBitmap: Bitmap? by lazy {
        val result: Bitmap?
        if (drawableIdExtra.contains(".png", true)) {
            result = ImageStore.loadBitmap(drawableIdExtra)
            imagePath = drawableIdExtra
            if (result == null) {
                toast(R.string.error_load_bitmap)
            }
        } else {
            // Drawings.ids and Drawings.drawables are read at the same index, so the position of
            // the id picks its resource.
            val index = Drawings.ids.indexOf(drawableIdExtra.toInt())
            val imgId =
                if (index == -1) {
                    R.drawable.drawing01
                } else {
                    Drawings.drawables[index]
                }
            val options = BitmapFactory.Options()
            // Turns off density scaling so the decoded bitmap keeps the resource's own pixel size.
            options.inScaled = false

            result = BitmapFactory.decodeResource(resources, imgId, options)
        }

        result
    }

    private val admobManager: AdsManager by lazy {
        AdsManager(this, this)
    }

    override fun getLayoutId(): Int = R.layout.activity_paint

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading the lazy property creates the ads manager here, before its callbacks or loads
        // are needed.
        admobManager
        // Native call, run again by resetCanvas after each new bitmap copy.
        constructor()

        // The file branch has already shown an error toast, so the screen only needs to close.
        if (originalBitmap == null) {
            finish()
            return
        }

        // Fills go into this mutable copy, and originalBitmap stays untouched as the source for
        // resetCanvas.
        currentBitmap = originalBitmap!!.copy(originalBitmap!!.config, true)
        ivImage.setImageBitmap(currentBitmap)
        ivImage.setOnTouchListener(this)
        ib_back.setOnClickListener(this)
        ib_clear.setOnClickListener(this)
        ib_save.setOnClickListener(this)
        brush_blue.setOnClickListener(this)
        brush_green.setOnClickListener(this)
        brush_grey.setOnClickListener(this)
        brush_red.setOnClickListener(this)
        brush_yellow.setOnClickListener(this)
        brush_brown.setOnClickListener(this)
        brush_purple.setOnClickListener(this)
        superBrush.setOnClickListener(this)
        // Posting defers the reads until after layout, when the x and y of the brush views hold
        // their real positions.
        brush_purple.post {
            val dif = resources.getDimension(R.dimen.brush_jump_height)
            brushRestY = brush_purple.y
            // For example, a rest Y of 800 and a dif of 40 put a raised brush at 760.
            brushActiveY = brushRestY - dif
            superBrushRestX = superBrush.x

            if (BookApp.prefs.superBrushBought) {
                superBrush.setImageResource(R.drawable.brush_activ)
                // An owned super brush rests shifted by dif. The active X set after this if/else is
                // then the laid-out position. For example, x 500 with dif 40 gives a rest of 540 and
                // an active X of 500.
                superBrushRestX += dif
                superBrush.x = superBrushRestX
            } else {
                superBrush.setImageResource(R.drawable.brush_noactiv)
                ivProduct.setImageResource(R.drawable.brush_full)

                ibCloseDialog.setOnClickListener {
                    buyDialog.visibility = View.GONE
                }

                // The alpha only signals whether the user can afford it, and the click handler
                // checks the 200 coin price again.
                if (BookApp.prefs.coins >= 200) {
                    bBuy.alpha = 1f
                } else {
                    bBuy.alpha = 0.5f
                }

                bBuy.setOnClickListener {
                    if (BookApp.prefs.coins >= 200) {
                        BookApp.prefs.coins -= 200
                        BookApp.prefs.superBrushBought = true
                        // The active X set after the if/else has already run and will not run again,
                        // so it is set here to the old rest X before the rest is shifted.
                        superBrushActiveX = superBrushRestX
                        superBrushRestX += dif
                        superBrush.setImageResource(R.drawable.brush_activ)
                        buyDialog.visibility = View.GONE
                        // Selects the newly bought brush straight away, using superBrushActiveX as
                        // set just above.
                        onClick(superBrush)
                    } else {
                        toast(R.string.not_enough_coins)
                    }
                }

                buyDialog.setOnClickListener {
                    buyDialog.visibility = View.GONE
                }
            }

            // For a brush that is not owned, a laid-out x of 500 with a dif of 40 gives an active
            // X of 460.
            superBrushActiveX = superBrushRestX - dif
        }

        // Disables the reward button if a cooldown is still running.
        showRewardTimer()
        vRewardedCoin.setBackgroundResource(R.drawable.rewarded_coin_animation)
        (vRewardedCoin.background as AnimationDrawable).start()
        bOpenRewardedDialog.setOnClickListener {
            tvRewardedValue.text = getString(R.string.coin_reward, 10)
            bWatchRewarded.setText(R.string.watch_video)
            rewardedDialog.visibility = View.VISIBLE
        }
        rewardedDialog.setOnClickListener {
            hideRewardedDialog()
        }
        ibCloseRewardedDialog.setOnClickListener {
            hideRewardedDialog()
        }
        bWatchRewarded.setOnClickListener {
            // The text goes back to watch_video when the video fails to load.
            bWatchRewarded.setText(R.string.loading)
            admobManager.showRewardedVideo()
        }

        palette_0.setOnClickListener(this)
        palette_1.setOnClickListener(this)
        palette_2.setOnClickListener(this)
        palette_3.setOnClickListener(this)
        palette_4.setOnClickListener(this)
        hidePalette()

        // The flag is saved as soon as the hint appears, so it is shown once only.
        if (BookApp.prefs.hintShown) {
            hint.visibility = View.GONE
        } else {
            hint.visibility = View.VISIBLE
            hint.alpha = 0f
            hint.animate()
                .alpha(1f)
            BookApp.prefs.hintShown = true
        }

        ibCloseHint.setOnClickListener {
            hint.visibility = View.GONE
        }
    }

    fun hideRewardedDialog() {
        rewardedDialog.visibility = View.GONE
    }

    override fun onRewardedVideoFailedToLoad() {
        toast(R.string.rewarded_not_loaded)
        bWatchRewarded.setText(R.string.watch_video)
    }

    /**
     * Once 60 000 ms have passed since the last reward, the button is enabled and the function
     * returns. Otherwise a daemon timer ticks every 500 ms on the UI thread and shows the
     * remaining seconds using integer division. The division truncates toward zero, so at 60 500
     * ms elapsed it gives -500 / 1000 = 0 and shows 0 seconds. It turns negative and re-enables
     * the button only from 61 000 ms.
     */
    fun showRewardTimer() {
        if (System.currentTimeMillis() - BookApp.prefs.lastRewardedTime
            >= 60000L
        ) {
            bOpenRewardedDialog.isEnabled = true
            tvRewardTimer.visibility = View.GONE
            return
        }

        bOpenRewardedDialog.isEnabled = false
        tvRewardTimer.visibility = View.VISIBLE
        tvRewardTimer.text = ""
        // Cancelling any earlier timer keeps two timers from updating the same text.
        rewardTimer?.cancel()
        rewardTimer = timer("rewarded", true, 0L, 500L) {
            runOnUiThread {
                val delta =
                    (60000L - System.currentTimeMillis() + BookApp.prefs.lastRewardedTime) / 1000

                if (delta < 0) {
                    rewardTimer?.cancel()
                    rewardTimer = null
                    bOpenRewardedDialog.isEnabled = true
                    tvRewardTimer.visibility = View.GONE
                    return@runOnUiThread
                }

                tvRewardTimer.text = getString(R.string.seconds_left, delta)
            }
        }
    }

    external fun constructor()

    /**
     * Implemented in the jnibitmap library. It is called here with Color.BLACK as boundaryColor
     * and 40 as radius.
     */
    external fun floodFill(
        bitmap: Bitmap,
        x: Int, y: Int,
        fillColor: Int,
        boundaryColor: Int,
        radius: Int
    )

    private fun resetCanvas() {
        // The old bitmap is released before the fresh copy from originalBitmap replaces it, unless a
        // running fill still writes into it.
        if (fillTask == null) currentBitmap.recycle()
        currentBitmap = originalBitmap!!.copy(originalBitmap!!.config, true)
        // The view drops the old bitmap before the new copy is set.
        ivImage.imageBitmap = null
        ivImage.setImageBitmap(currentBitmap)
        // If a fill is still running, it writes into the old bitmap, while onPostExecute shows
        // this new currentBitmap.
        constructor()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ib_back -> {
                onBackClick()
            }

            R.id.ib_clear -> {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLEAR_IMAGE)
                resetCanvas()
            }

            R.id.ib_save -> {
                onBackClick()
            }

            R.id.superBrush -> {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)

                // Selecting the super brush lowers all seven colour brushes and hides the palette.
                // It uses the fixed super_color, while the colour brushes get their colour from
                // the palette.
                if (BookApp.prefs.superBrushBought) {
                    if (selectedBrushId == v.id) {
                        v.animate()
                            .x(superBrushRestX)
                        hidePalette()
                        selectedBrushId = 0
                        brushColor = 0
                    } else {
                        selectedBrushId = v.id
                        brushColor = resources.getColor(R.color.super_color)
                        v.animate()
                            .x(superBrushActiveX)
                        brush_blue.y = brushRestY
                        brush_green.y = brushRestY
                        brush_grey.y = brushRestY
                        brush_red.y = brushRestY
                        brush_purple.y = brushRestY
                        brush_yellow.y = brushRestY
                        brush_brown.y = brushRestY
                        hidePalette()
                    }
                } else {
                    // A brush that is not owned opens the purchase dialog instead.
                    buyDialog.visibility = View.VISIBLE
                }

                return
            }

            R.id.palette_0,
            R.id.palette_1,
            R.id.palette_2,
            R.id.palette_3,
            R.id.palette_4 -> {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
                // palette.colorIds maps the palette view id to a colour resource, with gray_tint_1
                // used when the id is missing.
                val id = palette.colorIds[v.id] ?: R.color.gray_tint_1
                brushColor = resources.getColor(id)
                hidePalette()
            }

            R.id.brush_blue,
            R.id.brush_green,
            R.id.brush_grey,
            R.id.brush_red,
            R.id.brush_yellow,
            R.id.brush_purple,
            R.id.brush_brown -> {
                BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
                // Picking a new colour brush resets every brush, raises this one and opens its
                // palette. brushColor keeps its old value until a palette entry is chosen, so taps
                // before then fill with the previous colour.
                if (selectedBrushId == v.id) {
                    v.animate()
                        .y(brushRestY)
                    hidePalette()
                    selectedBrushId = 0
                    brushColor = 0
                } else {
                    brush_blue.y = brushRestY
                    brush_green.y = brushRestY
                    brush_grey.y = brushRestY
                    brush_red.y = brushRestY
                    brush_purple.y = brushRestY
                    brush_yellow.y = brushRestY
                    brush_brown.y = brushRestY
                    superBrush.x = superBrushRestX
                    v.animate()
                        .y(brushActiveY)
                    selectBrush(v.id)
                }
            }
        }
    }

    private fun onBackClick() {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        // The 400 ms delay gives the zoom-out time before the view is written to the file.
        if (zoomOutIfNeeded()) {
            uiHandler.postDelayed({ saveImage(false) }, 400)
        } else {
            saveImage(false)
        }
    }

    private fun selectBrush(brushId: Int) {
        palette.setPalette(brushId)
        palette.visibility = View.VISIBLE
        selectedBrushId = brushId
    }

    private fun hidePalette() {
        palette.visibility = View.GONE
    }

    /**
     * Returns true only when it actually zoomed out, so the caller knows to wait.
     */
    private fun zoomOutIfNeeded(): Boolean {
        return if (ivImage.normalizedScale > 1f) {
            ivImage.zoomTo(1f)
            true
        } else false
    }

    /**
     * Created while the activity is being constructed, so it posts to the main thread.
     */
    private val uiHandler = Handler()

    /**
     * Stays empty for resource drawings, so each save creates a new file named after the app.
     * Stored drawings keep their path and are overwritten.
     */
    private var imagePath: String = ""
    private var sharedImagePath: String = ""

    /**
     * On success, Picasso's cache entry for the file is invalidated so the new image is loaded
     * again. Then it either opens sharing and shows an interstitial, or finishes. A null file, a
     * false return from saveToFile or an IOException all end at the error toast.
     */
    private fun saveImage(isCancelable: Boolean) {
        try {
            val file: File?
            if (imagePath.isEmpty()) {
                val imageName = getString(R.string.app_name)
                file = ImageFiles.createFile(
                    imageName,
                    Bitmap.CompressFormat.PNG
                )
            } else {
                file = File(imagePath)
            }

            if (file != null && ivImage.saveToFile(file, Bitmap.CompressFormat.PNG)) {
                Picasso.get().invalidate(file)
                sharedImagePath = file.absolutePath

                if (BookApp.prefs.shareAfterSave) {
                    shareImage()
                    admobManager.showInterstitial()
                } else {
                    finish()
                }

                return
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        toast(R.string.toast_file_saving_error_message)
    }

    fun shareImage() {
        startActivity<ShareActivity>("SHARE_FILE_KEY" to sharedImagePath)
    }

    /**
     * Returning true consumes every event, so the view receives the later events of each gesture,
     * including ACTION_UP.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {
                if (touchHintPending) {
                    updateTouchPosition(event)
                    ivImage.zoomAt(2, event.x, event.y, true)
                    uiHandler.postDelayed({ touchHintPending = false }, 300)
                    touchHintPending = false
                }
            }

            MotionEvent.ACTION_UP -> {
                // Fills start on lift-off only, and only when a colour is chosen.
                if (brushColor != 0) {
                    updateTouchPosition(event)
                    val bm = (ivImage.drawable as BitmapDrawable).bitmap
                    // Only the upper bounds are checked. With a bitmap 1000 pixels wide, a touchX
                    // of 1000 is skipped rather than passed to getPixel.
                    if (touchX < bm.width && touchY < bm.height) {
                        val touchedRGB = bm.getPixel(touchX, touchY)
                        val r = Color.red(touchedRGB)
                        val b = Color.blue(touchedRGB)
                        val g = Color.green(touchedRGB)

                        // Taps on dark outline pixels don't start a fill
                        if (r < 35 && g < 35 && b < 35) {
                            return true
                        }

                        // Only one fill runs at a time, so taps made during a fill are ignored.
                        if (fillTask == null) {
                            fillTask = FloodFillTask()
                            fillTask!!.execute()
                        }
                    }
                }
            }
        }

        return true
    }

    private var touchRawX: Float = 0f
    private var touchRawY: Float = 0f

    // Maps the touch point on the view to pixel coordinates of the bitmap
    private fun updateTouchPosition(event: MotionEvent) {
        touchRawX = event.x
        touchRawY = event.y
        // The point from touchToBitmap is divided by the ratio of baseWidth to the bitmap width.
        // For example, a baseWidth of 2000 and a bitmap 1000 wide give a scale of 2, so a point x
        // of 600 becomes pixel 300.
        val scale = TouchImageView.baseWidth / originalBitmap!!.width
        val point = ivImage.touchToBitmap(touchRawX, touchRawY, true)
        touchX = (point.x / scale).toInt()
        touchY = (point.y / scale).toInt()
    }

    private var bgMusicPlayer: MediaPlayer? = null

    override fun onResume() {
        super.onResume()

        // A new player is created on each resume and released in onPause, so at most one plays at
        // a time.
        if (BookApp.prefs.isSoundEnabled) {
            bgMusicPlayer = MediaPlayer.create(this, R.raw.bg_mus)
            bgMusicPlayer?.start()
        }

        // Refreshed on every resume, so the coin count shown stays current after returning to this
        // screen.
        tvCoins.text = getString(R.string.coin_price, BookApp.prefs.coins)
        tvPrice.text = getString(R.string.coin_price, 200)
        admobManager.resumeRewardedVideo()
        admobManager.loadRewardedVideoAd()
        admobManager.loadNextInterstitial()
    }

    override fun onPause() {
        super.onPause()

        if (bgMusicPlayer != null) {
            bgMusicPlayer!!.stop()
            bgMusicPlayer!!.release()
            bgMusicPlayer = null
        }

        // A cancelled AsyncTask skips onPostExecute, so fillTask is cleared here to let new fills
        // start after resuming.
        fillTask?.let {
            it.cancel(true)
            fillTask = null
        }

        admobManager.pauseRewardedVideo()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the ticks, which would otherwise keep touching views after the activity is gone.
        rewardTimer?.cancel()
        admobManager.destroyRewardedVideo()
    }

    /**
     * Back closes an open purchase dialog first. Otherwise it saves, the same as the back button.
     */
    override fun onBackPressed() {
        if (buyDialog.visibility == View.VISIBLE) {
            buyDialog.visibility = View.GONE
        } else {
            onBackClick()
        }
    }

    /**
     * The background step changes currentBitmap in place. onPostExecute sets it on the view again
     * so the fill is drawn, and clears fillTask so the next tap can fill.
     */
    inner class FloodFillTask : AsyncTask<Void, Void, Void>() {

        override fun onPreExecute() {
            BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        }

        override fun doInBackground(vararg params: Void?): Void? {
            // Reads touchX, touchY and brushColor when it runs, on the background thread.
            floodFill(currentBitmap, touchX, touchY, brushColor, Color.BLACK, 40)
            return null
        }

        override fun onPostExecute(result: Void?) {
            ivImage.setImageBitmap(currentBitmap)
            fillTask = null
        }
    }

    /**
     * Closes the offer dialog and shows an animated overlay with the 10 coin text. Tapping the
     * close button or the overlay hides it.
     */
    fun showCoinReward() {
        hideRewardedDialog()
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.COIN)
        rewardLayout.visibility = View.VISIBLE
        v_reward_value_coin_bg.setBackgroundResource(R.drawable.coin_animation)
        (v_reward_value_coin_bg.background as AnimationDrawable).start()
        tvReward.text = getString(R.string.coin_reward, 10)
        ibCloseRewardValueDialog.setOnClickListener {
            rewardLayout.visibility = View.GONE
        }
        rewardLayout.setOnClickListener {
            rewardLayout.visibility = View.GONE
        }
    }
}
