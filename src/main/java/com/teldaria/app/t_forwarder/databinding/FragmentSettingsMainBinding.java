/*
 * Declares the binding for the fragment_settings_main layout, exposing its guideline view and a
 * MainActivityViewModel variable whose setter a subclass supplies. Static inflate and bind helpers
 * create the binding or attach it to an existing view. The overloads without a component pass
 * DataBindingUtil's default component.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.R;
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel;

public abstract class FragmentSettingsMainBinding extends ViewDataBinding {

    public final Guideline guideline;

    @Bindable
    protected MainActivityViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable slots the subclass registers with
     * updateRegistration.
     */
    protected FragmentSettingsMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                          Guideline guideline) {
        super(_bindingComponent, _root, _localFieldCount);
        this.guideline = guideline;
    }

    public MainActivityViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setViewModel(@Nullable MainActivityViewModel viewModel);

    /**
     * With attachToRoot false, root only supplies layout parameters and the inflated view is not
     * added to it.
     */
    public static FragmentSettingsMainBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsMainBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return ViewDataBinding.<FragmentSettingsMainBinding>inflateInternal(inflater,
                R.layout.fragment_settings_main, root, attachToRoot, bindingComponent);
    }

    public static FragmentSettingsMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsMainBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        return ViewDataBinding.<FragmentSettingsMainBinding>inflateInternal(inflater,
                R.layout.fragment_settings_main, null, false, bindingComponent);
    }

    public static FragmentSettingsMainBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSettingsMainBinding bind(View view, Object bindingComponent) {
        // Binds an already inflated view instead of inflating, and uses the layout id to pick the
        // matching implementation.
        return (FragmentSettingsMainBinding) bind(bindingComponent, view, R.layout.fragment_settings_main);
    }
}
