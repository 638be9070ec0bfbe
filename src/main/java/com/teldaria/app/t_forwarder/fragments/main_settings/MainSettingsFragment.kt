/*
 * Shows the main settings layout, bound to the view model owned by the hosting MainActivity so
 * that both share one state.
 */
package com.teldaria.app.t_forwarder.fragments.main_settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.activity.MainActivity
import com.teldaria.app.t_forwarder.databinding.FragmentSettingsMainBinding
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel

class MainSettingsFragment: Fragment() {

    lateinit var binding: FragmentSettingsMainBinding

    lateinit var viewModel: MainActivityViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_main, container, false)

        // The cast throws unless the host is a MainActivity; sharing its view model lets the
        // activity see settings changes made here.
        viewModel = (activity as MainActivity).viewModel
        binding.viewModel = viewModel

        return binding.getRoot()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Event wiring waits until the view exists.
        initEvents()
    }

    private fun initEvents() {
    }
}
