package io.dordavan.com.coloringbook.widgets

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import io.dordavan.com.coloringbook.R

// The row of five shade swatches (R.id.palette_0..palette_4) shown for the selected brush.
class PaletteView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    // Swatch view id -> colour resource id, filled by setPalette.
    val colorIds = mutableMapOf<Int, Int>()

    private val swatchIds =
        intArrayOf(R.id.palette_0, R.id.palette_1, R.id.palette_2, R.id.palette_3, R.id.palette_4)

    // Colours the swatches with the five shades of the brush with view id brushId; an unknown id
    // leaves the palette as it is.
    fun setPalette(brushId: Int) {
        val shades = when (brushId) {
            R.id.brush_blue -> intArrayOf(R.color.blue_tint_1, R.color.blue_tint_2, R.color.blue_tint_3, R.color.blue_tint_4, R.color.blue_tint_5)
            R.id.brush_green -> intArrayOf(R.color.green_tint_1, R.color.green_tint_2, R.color.green_tint_3, R.color.green_tint_4, R.color.green_tint_5)
            R.id.brush_grey -> intArrayOf(R.color.gray_tint_1, R.color.gray_tint_2, R.color.gray_tint_3, R.color.gray_tint_4, R.color.gray_tint_5)
            R.id.brush_red -> intArrayOf(R.color.red_tint_1, R.color.red_tint_2, R.color.red_tint_3, R.color.red_tint_4, R.color.red_tint_5)
            R.id.brush_yellow -> intArrayOf(R.color.yellow_tint_1, R.color.yellow_tint_2, R.color.yellow_tint_3, R.color.yellow_tint_4, R.color.yellow_tint_5)
            R.id.brush_purple -> intArrayOf(R.color.purple_tint_1, R.color.purple_tint_2, R.color.purple_tint_3, R.color.purple_tint_4, R.color.purple_tint_5)
            R.id.brush_brown -> intArrayOf(R.color.brown_tint_1, R.color.brown_tint_2, R.color.brown_tint_3, R.color.brown_tint_4, R.color.brown_tint_5)
            else -> return
        }

        swatchIds.forEachIndexed { i, id ->
            colorIds[id] = shades[i]
            findViewById<View>(id)?.setBackgroundColor(ContextCompat.getColor(context, shades[i]))
        }
    }
}
