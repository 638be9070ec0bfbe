/*
 * Loads a chat photo into an ImageView in two asynchronous steps through the app's tdHelper. It
 * first resolves the remote file id to a TdApi.File, then requests the photo for that file and,
 * when the answer matches, decodes its local path into a bitmap.
 */
package com.teldaria.app.t_forwarder.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.teldaria.app.t_forwarder.App
import com.squareup.picasso.Picasso
import org.drinkless.td.libcore.telegram.TdApi

class ImageLoaderUtils {

    companion object {
        fun loadPhoto(tdFile: TdApi.RemoteFile?, imageView: ImageView?) {
            // Missing input ends the call silently.
            if (tdFile == null || imageView == null)
                return

            App.instance.tdHelper.getRemoteFile(tdFile.id) { obj ->
                when (obj.constructor) {
                    TdApi.Error.CONSTRUCTOR -> {
                        // Errors are not shown; the image view keeps whatever it already
                        // displayed.
                    }
                    TdApi.File.CONSTRUCTOR -> {
                        val file = obj as TdApi.File


                        App.instance.tdHelper.getPhotoFile(file.id) { result ->
                            // An error answer leaves the view as it is.
                            val photoFile = result as? TdApi.File ?: return@getPhotoFile

                            // Skips answers for any other file id.
                            if (file.id == photoFile.id) {
                                // post hands the bitmap update to the view's UI thread.
                                imageView.post {
                                    imageView.setImageBitmap(BitmapFactory.decodeFile(photoFile.local?.path))
                                }
                            }
                        }
                    }
                }

            }
        }


        private fun setImage(localAvatarPath: String?, imageView: ImageView) {
            if (localAvatarPath == null) return

            // Scales the image to the view's bounds and crops from the centre; a null path returns
            // without touching the view.
            Picasso.get().load(localAvatarPath).fit().centerCrop().into(imageView)
        }
    }
}
