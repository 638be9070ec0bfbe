/*
 * Loads the given image file into this ImageView with a newly built Picasso instance.
 */
package com.teldaria.app.t_forwarder.extension

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.File

fun ImageView.setImage(context: Context,file:File) {
    Picasso.Builder(context).build().load(file).into(this)
}
