/*
 * Shows chats as checkable rows, each with a title and a small avatar, and keeps the user's
 * choices in the shared selectedIds map keyed by chat id. A row click flips that chat's map entry
 * and its isSelected flag, then reports the number of true entries through the callback, which
 * also runs once at construction. sort moves selected chats to the front. setEnabled dims and
 * disables every row on the next rebind. Avatars are fetched off the main thread through the app's
 * td helper and delivered on the main thread.
 */
package com.teldaria.app.t_forwarder.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.teldaria.app.t_forwarder.App
import com.teldaria.app.t_forwarder.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.drinkless.td.libcore.telegram.TdApi

class CheckedItemAdapter(private val items: ArrayList<TdApi.Chat>,
                         var selectedIds: HashMap<Long, Boolean>,
                         private val chatCountCallBack: (Int) -> Unit)
    : RecyclerView.Adapter<CheckedItemAdapter.MyViewHolder>() {

    /**
     * Read only while binding, so a change shows only after the rows are rebound.
     */
    private var isEnabled = true

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        notifyDataSetChanged()
    }

    init {
        // Reports the starting count, so the callback learns how many chats selectedIds already
        // marks true before any click.
        checkAndNotifyChatCount()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder((viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_chat_checked, viewGroup, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val chat = items[position]
        // Ids missing from the map count as unselected. The map, not the chat object, decides the
        // state, so a rebound row shows the latest map value.
        chat.isSelected = selectedIds[chat.id] ?: false
        holder.itemView.setOnClickListener {
            // The new state is the opposite of what the row shows now. For example, a checked row
            // writes false to the map and the chat, and then becomes unchecked.
            selectedIds[chat.id] = !holder.textView.isChecked
            chat.isSelected = !holder.textView.isChecked
            holder.textView.isChecked = selectedIds[chat.id] ?: false
            checkAndNotifyChatCount()
        }
        holder.textView.isChecked = chat.isSelected
        holder.textView.text = chat.title

        holder.itemView.isEnabled = isEnabled
        holder.textView.isEnabled = isEnabled
        holder.imageView.isEnabled = isEnabled
        if (isEnabled) {
            holder.imageView.alpha = 1F
        } else {
            holder.imageView.alpha = 0.5F
        }

        // A reused row drops the request of its earlier chat and shows the default avatar until its
        // own photo arrives. Only chats whose small photo has a remote id request a bitmap.
        holder.photoSub?.dispose()
        holder.imageView.setImageResource(R.drawable.ic_avatar)
        if (chat.photo != null && chat.photo.small != null && chat.photo.small.remote != null && chat.photo.small.remote.id != null) {
            holder.photoSub = App.getInstance().tdHelper.getPhotoFile(chat.photo.small.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ bitmap ->
                        holder.imageView.setImageBitmap(bitmap)
                    }, { e ->
                        e.printStackTrace()
                    })
        }
    }

    /**
     * Refreshes each chat's flag from the map and then reorders the list in place. It does not
     * notify the adapter, so the caller must refresh the view.
     */
    public fun sort() {
        items.forEach {
            it.isSelected = selectedIds[it.id] ?: false
        }

        items.sortWith(Comparator { a, b ->
            when {
                // Selected chats sort before unselected ones. Equal states compare as 0, and
                // sortWith is stable, so each group keeps its earlier order.
                a.isSelected == b.isSelected -> 0
                b.isSelected -> 1
                else -> -1
            }
        })
    }

    fun checkAndNotifyChatCount() {
        // Counts only entries set to true, so a chat that was unchecked and stored as false is not
        // counted.
        chatCountCallBack(selectedIds.filter { it.value }.size)
    }

    override fun getItemCount(): Int = items.size

    inner class MyViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.imageView)
        var textView: CheckedTextView = itemView.findViewById(android.R.id.text1)
        /**
         * Holds the row's pending photo request, so binding the holder to another chat can dispose
         * of it.
         */
        var photoSub: Disposable? = null
    }
}
