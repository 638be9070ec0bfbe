/*
 * Gives typed access to the fragment_settings_additional tree. It exposes the auto-run,
 * copy-past-messages and filters checkboxes, the filter word input, the chip group of filter words
 * and the filter panel. It also carries two bindable view models: the shared MainActivityViewModel
 * and an AdditionalSettingsViewModel, whose getters return whatever the subclass setters stored.
 * Every inflate and bind overload ends in inflateInternal or bind with
 * R.layout.fragment_settings_additional. The overloads without a component argument supply the
 * default binding component.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.ChipGroup;
import com.teldaria.app.t_forwarder.R;
import com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel;
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel;

/**
 * The base binding for fragment_settings_additional holds the views with ids and both bindable
 * view models; FragmentSettingsAdditionalBindingImpl implements the setters.
 */
public abstract class FragmentSettingsAdditionalBinding extends ViewDataBinding {

    public final CheckBox cbAutoRun;
    public final CheckBox cbCopyPastMessages;
    public final CheckBox cbFilters;
    public final ChipGroup containerFiltersWords;
    public final EditText etFilterWord;
    public final LinearLayout filterMainView;

    @Bindable
    protected MainActivityViewModel mViewModel;
    /**
     * This is a second layout variable, with its own getter and abstract setter, kept alongside
     * mViewModel so the layout can reach both view models.
     */
    @Bindable
    protected AdditionalSettingsViewModel mViewModelSettings;

    /**
     * The constructor only stores the views; the local field count passed to super sizes the
     * listener slots the subclass can register.
     */
    protected FragmentSettingsAdditionalBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                                CheckBox cbAutoRun, CheckBox cbCopyPastMessages, CheckBox cbFilters,
                                                ChipGroup containerFiltersWords, EditText etFilterWord, LinearLayout filterMainView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cbAutoRun = cbAutoRun;
        this.cbCopyPastMessages = cbCopyPastMessages;
        this.cbFilters = cbFilters;
        this.containerFiltersWords = containerFiltersWords;
        this.etFilterWord = etFilterWord;
        this.filterMainView = filterMainView;
    }

    public MainActivityViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setViewModel(@Nullable MainActivityViewModel viewModel);

    public AdditionalSettingsViewModel getViewModelSettings() {
        return mViewModelSettings;
    }

    public abstract void setViewModelSettings(@Nullable AdditionalSettingsViewModel viewModelSettings);

    public static FragmentSettingsAdditionalBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Same as the four-argument form, using the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsAdditionalBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // When root is given it supplies layout params; with attachToRoot true the new tree is
        // also added under it.
        return ViewDataBinding.<FragmentSettingsAdditionalBinding>inflateInternal(inflater,
                R.layout.fragment_settings_additional, root, attachToRoot, bindingComponent);
    }

    public static FragmentSettingsAdditionalBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsAdditionalBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        // Inflates with no parent and without attaching, so the caller places the returned root
        // itself.
        return ViewDataBinding.<FragmentSettingsAdditionalBinding>inflateInternal(inflater,
                R.layout.fragment_settings_additional, null, false, bindingComponent);
    }

    public static FragmentSettingsAdditionalBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsAdditionalBinding bind(View view, Object bindingComponent) {
        // view must be the root of a fragment_settings_additional tree, or the cast fails.
        return (FragmentSettingsAdditionalBinding) bind(bindingComponent, view, R.layout.fragment_settings_additional);
    }
}
