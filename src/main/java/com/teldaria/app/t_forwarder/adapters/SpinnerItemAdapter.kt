/*
 * Backs a spinner of chats and builds each row from a title and an avatar. Recycled rows are
 * reused through a holder kept in the view's tag. Assigning chats resets a per-position bitmap
 * array to the new size. getView shows the stored bitmap when one exists, and otherwise shows a
 * placeholder and starts a load through ImageLoaderUtils. setEnabled dims the avatar and disables
 * the row's views.
 */
package com.teldaria.app.t_forwarder.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.utils.ImageLoaderUtils
import org.drinkless.td.libcore.telegram.TdApi

class SpinnerItemAdapter : BaseAdapter() {

    private var isEnabled = true

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        notifyDataSetChanged()
    }

    var chats: ArrayList<TdApi.Chat> = ArrayList()
        set(value) {
            // Sized before the list is swapped, so every position in the new list has a slot.
            // Bitmaps from the old list are dropped.
            imgArrays = arrayOfNulls(value.size)
            field = value
        }

    private var imgArrays: Array<Bitmap?> = arrayOfNulls(0)

    /**
     * Starts at -1, which no row index can equal.
     */
    var selectedItemPosition = -1

    override fun getCount(): Int = chats.size

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val holder: MyViewHolder
        val rowView: View

        // A recycled row already carries its holder in tag, so inflation and findViewById run only
        // for new rows.
        if (convertView == null) {
            val inflater = parent.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            holder = MyViewHolder()
            rowView = inflater.inflate(R.layout.item_chat, null, false)
            holder.textView = rowView.findViewById(R.id.textview) as TextView
            holder.imageView = rowView.findViewById(R.id.imageView) as ImageView
            rowView.tag = holder
        } else {
            holder = convertView.tag as MyViewHolder
            rowView = convertView
        }

        val chat = chats[position]
        holder.textView.text = chat.title
        if (imgArrays[position] != null) {
            holder.imageView.setImageBitmap(imgArrays[position])
        } else {
            // The placeholder is set first, so a recycled row does not keep the previous chat's
            // avatar. If the chat has no photo or no small file, loadPhoto receives null.
            holder.imageView.setImageResource(R.mipmap.ic_launcher_round)
            ImageLoaderUtils.loadPhoto(chat.photo?.small?.remote, holder.imageView)
        }

        holder.textView.isEnabled = isEnabled
        holder.imageView.isEnabled = isEnabled

        if (isEnabled) {
            holder.imageView.alpha = 1F
        } else {
            holder.imageView.alpha = 0.5F
        }

        return rowView
    }

    inner class MyViewHolder {
        lateinit var imageView: ImageView
        lateinit var textView: TextView
    }

}
