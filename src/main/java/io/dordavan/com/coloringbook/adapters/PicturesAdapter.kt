package io.dordavan.com.coloringbook.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import io.dordavan.com.coloringbook.Drawings
import io.dordavan.com.coloringbook.R
import io.dordavan.com.coloringbook.ads.ImageFiles
import io.dordavan.com.coloringbook.app.BookApp
import java.io.File

/**
 * The picker's grid: the drawings (type 1001), named by their product ids, or the saved pictures
 * (type 1002), named by their file paths, newest first.
 */
class PicturesAdapter(
    private val context: Context,
    private val pickerType: Int,
    private val listener: PictureClickListener
) : BaseAdapter() {
    private var pictures = listOf<String>()
    private var selectedPosition = -1

    fun refreshPictures() {
        pictures = if (pickerType == 1002) ImageFiles.listImages().map { it.absolutePath } else Drawings.ids.map { it.toString() }
        selectedPosition = -1
        notifyDataSetChanged()
    }

    override fun getCount() = pictures.size

    override fun getItem(position: Int) = pictures[position]

    override fun getItemId(position: Int) = position.toLong()

    fun getPictureName(position: Int) = pictures[position]

    fun getSelectedPicture() = pictures.getOrNull(selectedPosition) ?: ""

    fun getPrice(productId: Int) = Drawings.prices.getOrElse(Drawings.ids.indexOf(productId)) { 0 }

    fun isPurchased(productId: Int) = getPrice(productId) == 0 || BookApp.prefs.isPurchased(productId)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_picture, parent, false)
        val name = pictures[position]
        val productId = name.toIntOrNull() ?: 0
        val imageView = view.findViewById<ImageView>(R.id.iv_picture)
        if (pickerType == 1002)
            Picasso.get().load(File(name)).into(imageView)
        else
            Picasso.get().load(productId).into(imageView)
        view.findViewById<TextView>(R.id.tv_picture_price).text =
            if (isPurchased(productId)) "" else context.getString(R.string.coin_price, getPrice(productId))
        view.setBackgroundResource(if (position == selectedPosition) R.color.picture_selected else 0)

        view.setOnClickListener {
            if (isPurchased(productId)) {
                selectedPosition = position
                notifyDataSetChanged()
            }
            listener.onPictureClick(position)
        }
        view.setOnLongClickListener {
            if (pickerType == 1002) listener.onPictureSelected(name)
            pickerType == 1002
        }
        return view
    }
}
