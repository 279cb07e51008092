package io.dordavan.com.coloringbook.ads

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

object PermissionHelper {
    private const val READ_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE

    fun isReadPermissionsGranted(activity: Activity) =
        ContextCompat.checkSelfPermission(activity, READ_PERMISSION) == PackageManager.PERMISSION_GRANTED

    fun requestReadPermissions(activity: Activity) =
        ActivityCompat.requestPermissions(activity, arrayOf(READ_PERMISSION), 1)

    fun isPermissionResultGranted(grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
