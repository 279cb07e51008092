// Stand-in for Anko (not served by the registry): the few helpers the app calls, built on
// Android's own AlertDialog, Intent, Toast and ImageView.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.Toast

/** Collects the buttons of an alert; [show] builds and shows a real [AlertDialog]. */
class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    internal fun title(titleResource: Int) {
        builder.setTitle(titleResource)
    }

    internal fun message(messageResource: Int) {
        builder.setMessage(messageResource)
    }

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun AlertBuilder.okButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.ok, handler)

/**
 * Title and init are required here; in Anko both are optional.
 */
fun Context.alert(messageResource: Int, titleResource: Int, init: AlertBuilder.() -> Unit): AlertBuilder =
    AlertBuilder(this).apply {
        title(titleResource)
        message(messageResource)
        init()
    }

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    startActivity(Intent(this, T::class.java).putPairs(params))
}

/** Puts each pair as an extra; only null, Int, Long, Boolean and String values are supported. */
@PublishedApi
internal fun Intent.putPairs(params: Array<out Pair<String, Any?>>): Intent {
    // Anko also takes Float, Double, Char, Short, CharSequence, Bundle, Parcelable, Serializable
    // and arrays.
    for ((key, value) in params) {
        when (value) {
            null -> putExtra(key, null as String?)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is String -> putExtra(key, value)
            else -> throw IllegalArgumentException(
                "Intent extra \"$key\" has unsupported type ${value.javaClass.name}"
            )
        }
    }
    return this
}

fun Context.toast(message: Int) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Reading gives the shown bitmap or null here, unlike Anko, whose getter throws.
 */
var ImageView.imageBitmap: Bitmap?
    get() = (drawable as? BitmapDrawable)?.bitmap
    set(value) = setImageBitmap(value)
