/*
 * Shows a finished picture loaded from the path in SHARE_FILE_KEY and routes four buttons through
 * onClick after logging a click. Delete asks first, removes the file through ImageFiles and
 * returns to StartActivity. Share hands the file to a chooser as a FileProvider content URI. OK
 * grants coins and plays a reward animation before returning. Every return to the start screen
 * goes through openStartActivity.
 */
package io.dordavan.com.coloringbook.activities

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.app.BookApp
import io.dordavan.com.coloringbook.ads.AnalyticsEvent
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.ads.ImageStore
import org.jetbrains.anko.alert
import java.io.File

class ShareActivity : BannerAdActivity(), View.OnClickListener {
    /**
     * Defaults to 0 and is used only in the reward total shown on screen.
     */
    private val rewardVideoValue: Int by lazy { intent.getIntExtra("REWARD_KEY", 0) }
    private lateinit var fileName: String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned here, before any button can use it, which the lateinit property needs.
        fileName = intent.getStringExtra("SHARE_FILE_KEY")
        findViewById<ImageView>(R.id.iv_result_picture).setImageBitmap(ImageStore.loadBitmap(fileName))

        findViewById<ImageButton>(R.id.ib_delete).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_share).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_ok).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ib_back).setOnClickListener(this)
    }

    override fun getLayoutId() = R.layout.activity_share

    override fun onClick(v: View) {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.CLICK)
        when (v.id) {
            R.id.ib_back -> onBackPressed()
            R.id.ib_delete -> showDeleteConfirm()
            R.id.ib_share -> shareImage()
            R.id.ib_ok -> showRewardDialog()
        }
    }

    private fun showDeleteConfirm() {

        alert(R.string.sure_delete, R.string.delete) {
            positiveButton(R.string.yes) {
                ImageFiles.deleteImage(fileName)
                openStartActivity()
            }
            negativeButton(R.string.no) {}
        }.show()
    }


    private fun showRewardDialog() {
        BookApp.instance.analytics.logEvent(AnalyticsEvent.EventAction.COIN)
        // Adds 3 coins on every OK press. The label shows rewardVideoValue + 3, so a REWARD_KEY of
        // 5 reads 8 while this method itself adds 3.
        BookApp.prefs.coins = BookApp.prefs.coins + 3

        findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.VISIBLE
        findViewById<View>(R.id.v_reward_value_coin_bg).setBackgroundResource(R.drawable.coin_animation)

        with(findViewById<View>(R.id.v_reward_value_coin_bg)) {
            // The cast holds because coin_animation was just set as this view's background, and
            // start() plays its frames.
            val frameAnimation = background as AnimationDrawable
            frameAnimation.start()

        }
        findViewById<TextView>(R.id.tvReward).text = getString(R.string.coin_reward, rewardVideoValue + 3)

        // Both the close button and a tap on the overlay hide it and go to the start screen.
        findViewById<ImageButton>(R.id.ibCloseRewardValueDialog).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.GONE
            openStartActivity()
        }
        findViewById<ConstraintLayout>(R.id.rewardLayout).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.rewardLayout).visibility = View.GONE
            openStartActivity()
        }
    }

    private fun openStartActivity() {
        val intentToStart = Intent(applicationContext, StartActivity::class.java)
        // When StartActivity is already in the task, every activity above it, this one included,
        // is finished instead of a new copy being stacked.
        intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intentToStart)
    }

    private fun shareImage() {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "image/jpeg"

        // FileProvider throws IllegalArgumentException unless this authority matches a declared
        // provider and the path lies under its configured roots.
        val fileUri = FileProvider.getUriForFile(this, "foxydoll.coloringbook.fun.fileprovider", File(fileName))
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        // The read grant lets the app chosen in the chooser open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(share, null))
    }

    override fun onBackPressed() {
        // While the reward overlay is visible, back also opens the start screen, then the normal
        // back handling runs.
        if (findViewById<ConstraintLayout>(R.id.rewardLayout).visibility == View.VISIBLE) {
            openStartActivity()
        }
        super.onBackPressed()
    }
}
