package io.dordavan.com.coloringbook

/**
 * The drawings to colour. Each drawing's product id is its thumbnail's drawable id; prices are in
 * coins, 0 for a free drawing.
 */
object Drawings {
    val ids = listOf(R.drawable.thumb01, R.drawable.thumb02, R.drawable.thumb03, R.drawable.thumb04)
    val drawables = listOf(R.drawable.drawing01, R.drawable.drawing02, R.drawable.drawing03, R.drawable.drawing04)
    val prices = listOf(0, 0, 50, 150)
}
