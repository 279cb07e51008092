package io.dordavan.com.coloringbook.adapters

interface PictureClickListener {
    fun onPictureClick(position: Int)
    fun onPictureSelected(fileName: String)
}
