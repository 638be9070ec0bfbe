/*
 * Converts this Float, read as density-independent pixels, to whole pixels for the context's
 * display.
 */
package com.teldaria.app.t_forwarder.extension

import android.content.Context
import android.util.TypedValue

fun Float.toDp(ct: Context): Int {
    val resources = ct.resources
    val metrics = resources.displayMetrics
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, metrics).toInt()
}
