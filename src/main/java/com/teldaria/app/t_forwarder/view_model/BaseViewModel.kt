/*
 * Lets subclasses read string resources through App.instance without holding a Context themselves.
 */
package com.teldaria.app.t_forwarder.view_model

import androidx.lifecycle.ViewModel
import com.teldaria.app.t_forwarder.App

open class BaseViewModel : ViewModel() {
    fun getString(resId: Int): String = App.instance.getString(resId)
}
