// Stand-in for Anko's sdk25 coroutines listeners (not served by the registry): a plain
// listener helper, no coroutines involved.
package org.jetbrains.anko.sdk25.coroutines

import android.widget.CompoundButton

/**
 * The handler runs directly and cannot suspend, unlike Anko's version, which launches it as a
 * coroutine.
 */
fun CompoundButton.onCheckedChange(handler: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { buttonView, isChecked -> handler(buttonView, isChecked) }
}
