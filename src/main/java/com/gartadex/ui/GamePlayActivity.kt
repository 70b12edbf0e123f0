package com.gartadex.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.gartadex.R

/**
 * The game hub: lists the bid screens of one market and opens each with the market's extras plus
 * its game_type label and gtype code (1 single digit, 2 jodi, 3 single pana, 4 double pana,
 * 5 triple pana, 6 half sangam, 7 full sangam).
 */
class GamePlayActivity : BaseLocaleActivity() {

    private class BidScreen(val label: String, val gtype: Int, val target: Class<*>)

    private val mainScreens = listOf(
        BidScreen("Single Digit", 1, SingleDigitActivity::class.java),
        BidScreen("Single Digit Bulk", 1, SingleDigitBulkActivity::class.java),
        BidScreen("Jodi", 2, JodiActivity::class.java),
        BidScreen("Jodi Bulk", 2, JodiBulkActivity::class.java),
        BidScreen("Single Pana", 3, PannaActivity::class.java),
        BidScreen("Single Pana Bulk", 3, SinglePanaBulkActivity::class.java),
        BidScreen("Double Pana", 4, PannaActivity::class.java),
        BidScreen("Double Pana Bulk", 4, DoublePanaBulkActivity::class.java),
        BidScreen("Triple Panna", 5, PannaActivity::class.java),
        BidScreen("SP DP TP", 3, SPDPTPActivity::class.java),
        BidScreen("Half Sangam", 6, HalfSangamActivity::class.java),
        BidScreen("Full Sangam", 7, FullSangamActivity::class.java)
    )

    // Starline offers the screens that read is_starline; Gali Disawar the jodi screen, which reads
    // is_gali_disawar.
    private val starlineTargets = setOf(
        SingleDigitActivity::class.java, SingleDigitBulkActivity::class.java, PannaActivity::class.java, SinglePanaBulkActivity::class.java,
        DoublePanaBulkActivity::class.java, SPDPTPActivity::class.java, HalfSangamActivity::class.java
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_play)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        val isStarline = intent.getBooleanExtra("is_starline", false)
        val isGaliDisawar = intent.getBooleanExtra("is_gali_disawar", false)
        findViewById<TextView>(R.id.tvGameName).text = intent.getStringExtra("game_name").orEmpty()
        findViewById<TextView>(R.id.tvGameTimes).text = getString(
            R.string.game_play_times_fmt,
            intent.getStringExtra("open_time").orEmpty(),
            intent.getStringExtra("close_time").orEmpty()
        )

        val screens = when {
            isGaliDisawar -> mainScreens.filter { it.target == JodiActivity::class.java }
            isStarline -> mainScreens.filter { it.target in starlineTargets }
            else -> mainScreens
        }
        val list = findViewById<LinearLayout>(R.id.gameTypeList)
        for (screen in screens) {
            val button = layoutInflater.inflate(R.layout.item_game_type, list, false) as Button
            button.text = screen.label
            button.setOnClickListener { openBidScreen(screen) }
            list.addView(button)
        }
    }

    private fun openBidScreen(screen: BidScreen) {
        // Every extra this screen was started with (game_id, game_name, times, close_session_only,
        // is_starline, is_gali_disawar) is passed on.
        val next = Intent(this, screen.target)
        intent.extras?.let { next.putExtras(it) }
        next.putExtra("game_type", screen.label)
        next.putExtra("gtype", screen.gtype)
        startActivity(next)
    }
}
