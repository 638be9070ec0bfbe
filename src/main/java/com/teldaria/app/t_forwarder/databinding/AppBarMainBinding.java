/*
 * Gives typed access to the app_bar_main tree: it holds the fab and the toolbar, plus the bindable
 * MainActivityViewModel that the concrete binding reads. The static inflate and bind use the
 * default binding component and R.layout.app_bar_main. The parent activity_main binding supplies
 * the view model through setViewModel.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teldaria.app.t_forwarder.R;
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel;

/**
 * The base binding for app_bar_main, the layout activity_main includes as content: toolbar, the
 * three pages and the start/stop fab.
 */
public abstract class AppBarMainBinding extends ViewDataBinding {

    public final FloatingActionButton fab;
    public final Toolbar toolbar;

    /**
     * The subclass's setViewModel stores this field and getViewModel reads it back; the base class
     * never marks bindings dirty itself.
     */
    @Bindable
    protected MainActivityViewModel mViewModel;

    protected AppBarMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                FloatingActionButton fab, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.fab = fab;
        this.toolbar = toolbar;
    }

    public MainActivityViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setViewModel(@Nullable MainActivityViewModel viewModel);

    public static AppBarMainBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<AppBarMainBinding>inflateInternal(inflater,
                R.layout.app_bar_main, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AppBarMainBinding bind(View view) {
        // view must be the root of an app_bar_main tree for the cast to hold.
        return (AppBarMainBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.app_bar_main);
    }
}
