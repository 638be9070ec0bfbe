/*
 * Backs the additional-settings screen, keeping a filter-word list and two switches, with each
 * change mirrored into Hawk storage under fixed keys. Typed text reaches filterText through
 * onTextChanged; addFilterClick validates it, then addFilterWord stores the word, clears the input
 * and fires onAddedFilterWord. clearFilterClick empties the list and its stored key and fires
 * onClearedFilterWord.
 */
package com.teldaria.app.t_forwarder.fragments.additional_settings

import androidx.databinding.ObservableArrayList
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.lifecycle.MutableLiveData
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.view_model.BaseViewModel
import com.orhanobut.hawk.Hawk

class AdditionalSettingsViewModel : BaseViewModel() {

    var filterWords: ObservableArrayList<String> = ObservableArrayList()
    val filterText = ObservableField("")
    val filterTextError = ObservableField<String?>()
    val filterTextHasFocus = ObservableBoolean(false)

    /**
     * Both switches start from their stored values and default to off when nothing was saved.
     */
    val isIgnoreFilterWords = ObservableBoolean(Hawk.get("is_ignore_filter_words", false))
    val filterFunctionEnabled = ObservableBoolean(Hawk.get("is_filters_enabled", false))

    val onAddedFilterWord = MutableLiveData<String>()
    val onClearedFilterWord = MutableLiveData<Void>()

    val hideKeyBoardEvent = MutableLiveData<Void>()

    init {
        filterWords.clear()
        // Loads the saved list, or an empty one when the key is absent.
        filterWords.addAll(Hawk.get("filterWords", arrayListOf<String>()))
    }

    fun setFilterTextFocus(hasFocus: Boolean) {
        filterTextHasFocus.set(hasFocus)
    }

    fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        filterText.set(text.toString())
        // Any edit wipes a duplicate error that is being shown.
        filterTextError.set("")
    }

    fun addFilterClick() {
        val filterWord = filterText.get() ?: return

        //reject if empty
        if (filterWord.isEmpty()) return

        if(filterWords.contains(filterWord)){
            //show error if the word is already added
            filterTextError.set(getString(R.string.filter_has_already_been_added))
            return
        }

        addFilterWord(filterWord)
    }

    fun onFilterEnabledCheckedChanged(checked: Boolean) {
        filterFunctionEnabled.set(checked)

        Hawk.put("is_filters_enabled", checked)
    }

    fun onIgnoreFilterWordsCheckedChanged(checked: Boolean) {
        isIgnoreFilterWords.set(checked)

        Hawk.put("is_ignore_filter_words", checked)
    }

    fun clearFilterClick() {
        filterWords.clear()
        Hawk.delete("filterWords")

        filterText.set("")
        filterTextError.set("")

        // The value is set directly, so this must run on the main thread.
        onClearedFilterWord.value = null
    }

    /**
     * Performs no duplicate check, so callers other than addFilterClick must avoid adding a word
     * twice.
     */
    fun addFilterWord(word: String) {
        filterWords.add(word)
        // The whole list is rewritten under one key on every change.
        Hawk.put("filterWords", filterWords)

        filterTextError.set("")
        filterText.set("")

        onAddedFilterWord.postValue(word)
    }

    fun removeFilterWord(word: String) {
        // Removes only the first equal entry and fires no event.
        filterWords.remove(word)
        Hawk.put("filterWords", filterWords)
    }

    /**
     * Re-emits every stored word so the view can rebuild its list; set, not posted, so that no
     * value coalesces with the next.
     */
    fun emitFilterWords() {
        for (word in filterWords) {
            onAddedFilterWord.value = word
        }
    }
}
