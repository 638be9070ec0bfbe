/*
 * Handles the phone-entry step of login. The view pushes each text change into text, and
 * onNextClick routes that input to one of three callbacks. The host must assign all three
 * callbacks before the first click, since an unset lateinit throws.
 */
package com.teldaria.app.t_forwarder.view_model

import android.text.TextUtils
import android.util.Patterns
import androidx.databinding.ObservableBoolean

class LoginViewModel : BaseViewModel() {

    /**
     * Set true only when a valid phone is forwarded; nothing here resets it.
     */
    val isLoading = ObservableBoolean(false)

    lateinit var onPhoneStepFinished: (phone: String) -> Unit
    lateinit var onPhoneIsInvalid: () -> Unit
    lateinit var secret: () -> Unit

    var text: CharSequence = ""


    fun onNextClick() {
        // Input starting with this prefix opens the hidden entry instead of the phone login
        if (text.toString().startsWith("99966")) {
            secret.invoke()
            return
        }
        if (isValidPhone(text.toString())) {
            isLoading.set(true)
            onPhoneStepFinished(text.toString())
        } else {
            onPhoneIsInvalid()
        }
    }

    fun onPhoneTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        this.text = text
    }

    private fun isValidPhone(phone: CharSequence): Boolean {
        return if (TextUtils.isEmpty(phone)) {
            false
        } else {
            // The whole input must match the platform phone pattern, not just part of it.
            Patterns.PHONE.matcher(phone).matches()
        }
    }
}
