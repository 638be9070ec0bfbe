/*
 * Parses an HTML string into styled Spanned text, picking the Html.fromHtml overload by platform
 * version.
 */
package com.teldaria.app.t_forwarder.extension

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.fromHtml(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(this, 0)
    else Html.fromHtml(this)
}

/**
 * Gives Java callers a plain static function that delegates to the String extension.
 */
@JvmName("fromHtmlText")
fun fromHtml(html: String): Spanned = html.fromHtml()
