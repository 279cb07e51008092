package io.dordavan.com.coloringbook.ads

import android.graphics.Bitmap
import android.os.Environment
import java.io.File

/**
 * The saved pictures: files in the app's folder under the external Pictures folder.
 */
object ImageFiles {
    private val folder
        get() = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/ColoringBook")

    fun createFile(name: String, format: Bitmap.CompressFormat): File? {
        if (!folder.isDirectory && !folder.mkdirs()) return null
        return File.createTempFile(name + "_", "." + format.name.toLowerCase(), folder)
    }

    /** The saved PNGs, newest first. */
    fun listImages(): List<File> =
        folder.listFiles { file -> file.name.endsWith(".png", true) }?.sortedByDescending { it.lastModified() } ?: emptyList()

    fun deleteImage(fileName: String) = File(fileName).delete()
}
