/*
 * Shows the additional settings screen. It binds the activity's shared view model and a
 * fragment-scoped settings view model to the layout, and mirrors filter words as a row of
 * removable chips. The settings model emits words one at a time: each word becomes a chip, and a
 * clear event removes them all. The auto-run checkbox state is written to Hawk whenever the shared
 * inWorking property changes. Chips are disabled while work runs and can be removed only when work
 * is stopped. The activity-scoped observers and the inWorking callback are removed in
 * onDestroyView, while the work-status observer follows the view lifecycle.
 */
package com.teldaria.app.t_forwarder.fragments.additional_settings

import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.Observable
import androidx.databinding.OnRebindCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import com.teldaria.app.t_forwarder.R
import com.teldaria.app.t_forwarder.activity.MainActivity
import com.teldaria.app.t_forwarder.databinding.FragmentSettingsAdditionalBinding
import com.teldaria.app.t_forwarder.extension.hideKeyboard
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel
import com.google.android.material.chip.Chip
import com.orhanobut.hawk.Hawk

class AdditionalSettingsFragment() : Fragment(){

    private lateinit var binding: FragmentSettingsAdditionalBinding

    var cbAutoRun:CheckBox?=null
    /**
     * Kept in a field so that onDestroyView can remove the same callback instance from inWorking.
     */
    private var autoRunSaver: Observable.OnPropertyChangedCallback? = null

    lateinit var viewModel:MainActivityViewModel
    lateinit var viewModelSettings: AdditionalSettingsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_settings_additional, container, false)

        // Assumes the host is MainActivity and shares its view model with this screen.
        viewModel = (activity as MainActivity).viewModel
        // Scoped to this fragment, so the filter state survives configuration changes along with
        // the fragment.
        viewModelSettings = ViewModelProviders.of(this).get(AdditionalSettingsViewModel::class.java)

        binding.viewModel = viewModel
        binding.viewModelSettings = viewModelSettings

        binding.addOnRebindCallback(
            object : OnRebindCallback<FragmentSettingsAdditionalBinding>() {
                override fun onPreBind(binding: FragmentSettingsAdditionalBinding): Boolean {
                    // Animates the layout changes that each rebind causes in the root view group.
                    TransitionManager.beginDelayedTransition(binding.root as ViewGroup)
                    return super.onPreBind(binding)
                }
            }
        )

        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cbAutoRun = view.findViewById(R.id.cbAutoRun)
        val filterField: EditText = view.findViewById(R.id.et_filter_word)

        filterField.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                viewModelSettings.setFilterTextFocus(hasFocus)
            }
        }

        filterField.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModelSettings.addFilterClick()
                }
                // Returns true for every editor action, so non-Done actions are consumed as well.
                return true
            }
        })

        // Restores the box only when a value was stored, which keeps the default state on first
        // launch.
        if (Hawk.contains("auto_run") && cbAutoRun != null){
            cbAutoRun?.isChecked = Hawk.get("auto_run")
        }
        autoRunSaver = object : Observable.OnPropertyChangedCallback(){
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                // Saves the box's state at the moment inWorking changes, not when the box itself
                // is toggled.
                Hawk.put("auto_run",cbAutoRun?.isChecked)
            }
        }
        viewModel.inWorking.addOnPropertyChangedCallback(autoRunSaver!!)

        initEvents()
        if (savedInstanceState == null) {
            // Runs only on a fresh start; after recreation the view model already holds its state.
            // The chip replayed from the last event goes, as every word is emitted again.
            binding.containerFiltersWords.removeAllViews()
            viewModelSettings.emitFilterWords()
        }
    }

    private fun initEvents() {
        // The settings observers use the activity as lifecycle owner, so that they get every
        // word of emitFilterWords; onDestroyView removes them with the view.
        viewModelSettings.onAddedFilterWord.observe(activity as MainActivity, object : Observer<String> {
                override fun onChanged(filter: String?) {
                    // Declared before the apply block so the click listeners inside it can refer
                    // to the chip being built.
                    lateinit var chip: Chip

                    chip = Chip(context).apply {
                        text = filter
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            this@AdditionalSettingsFragment.resources.getDimension(R.dimen.size_small)
                        )

                        isCloseIconVisible = true

                        setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Tapping the chip body removes it, just as tapping its close icon
                                // does.
                                removeFilter(chip)
                            }
                        })
                        setOnCloseIconClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                removeFilter(chip)
                            }
                        })
                    }

                    binding.containerFiltersWords.addView(chip)
                    binding.containerFiltersWords.invalidate()

                    // Hides the keyboard after each word is added, which includes words emitted in
                    // bulk.
                    activity?.hideKeyboard()
                }
            })

        viewModelSettings.onClearedFilterWord.observe(activity as MainActivity, object : Observer<Void> {
                override fun onChanged(t: Void?) {
                    binding.containerFiltersWords.removeAllViews()

                    (activity as MainActivity).apply {
                        // Clears focus first so the filter field stops holding the keyboard.
                        currentFocus?.clearFocus()
                        hideKeyboard()
                    }
                }
            })

        viewModelSettings.hideKeyBoardEvent.observe(activity as MainActivity, object : Observer<Void?> {
                override fun onChanged(t: Void?) {
                    (activity as MainActivity).hideKeyboard()
                }
            })

        // Bound to the view lifecycle, so it is removed with the view and needs no manual cleanup.
        viewModel.onWorkStatusEvent.observe(viewLifecycleOwner, object : Observer<Boolean?>{
            override fun onChanged(working: Boolean?) {
                //проверяем не нулл ли
                working?.let {work ->
                    //идем по всем полям контейнера фильтров и...
                    for (i in 0..binding.containerFiltersWords.childCount){
                        //...если элемент не нулл, то переключаем его доступность
                        binding.containerFiltersWords.getChildAt(i)?.let {
                            // Disabled chips ignore clicks, so no filter can be removed while work
                            // is running.
                            it.isEnabled = !work
                        }
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The !! relies on onViewCreated having set the callback; without this removal, inWorking
        // would keep pointing at the old view's checkbox.
        viewModel.inWorking.removeOnPropertyChangedCallback(autoRunSaver!!)
        // These observers are owned by the activity, so they must be removed here, or the next
        // view would register a second set and old ones would still use the old binding.
        listOf(viewModelSettings.onAddedFilterWord, viewModelSettings.onClearedFilterWord, viewModelSettings.hideKeyBoardEvent)
            .forEach { it.removeObservers(requireActivity()) }
    }

    fun removeFilter(chip: Chip) {
        // Removal is ignored while working. The word is removed from the model first, then its
        // chip from the container.
        if (!viewModel.inWorking.get()){
            viewModelSettings.removeFilterWord(chip.text as String)
            binding.containerFiltersWords.removeView(chip)
        }
    }
}
