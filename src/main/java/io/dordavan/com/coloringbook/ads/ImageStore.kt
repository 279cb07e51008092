package io.dordavan.com.coloringbook.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object ImageStore {
    /** The picture in the file, or null where the file can't be read. */
    fun loadBitmap(fileName: String): Bitmap? =
        if (File(fileName).canRead()) BitmapFactory.decodeFile(fileName) else null
}
