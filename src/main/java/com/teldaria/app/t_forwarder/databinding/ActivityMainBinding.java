/*
 * Gives typed access to the inflated activity_main tree: the drawer, the navigation view and the
 * nested app_bar_main binding. It also stores the MainActivityViewModel that the concrete subclass
 * pushes down. inflate and bind both use the default binding component with
 * R.layout.activity_main, so callers get the implementation registered for that layout.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.teldaria.app.t_forwarder.R;
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel;

/**
 * The base binding for activity_main: the drawer, its navigation view and the binding of the
 * included app_bar_main layout (content).
 */
public abstract class ActivityMainBinding extends ViewDataBinding {

    public final AppBarMainBinding content;
    public final DrawerLayout drawerLayout;
    public final NavigationView navView;

    @Bindable
    protected MainActivityViewModel mViewModel;

    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                  AppBarMainBinding content, DrawerLayout drawerLayout, NavigationView navView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.content = content;
        // Registering content as a contained binding lets this binding's rebind drive the included
        // layout. That is why content is assigned just before this call.
        setContainedBinding(this.content);
        this.drawerLayout = drawerLayout;
        this.navView = navView;
    }

    public MainActivityViewModel getViewModel() {
        return mViewModel;
    }

    public abstract void setViewModel(@Nullable MainActivityViewModel viewModel);

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater,
                R.layout.activity_main, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityMainBinding bind(View view) {
        // view must be the root of an inflated activity_main tree, or the cast to this type can
        // fail.
        return (ActivityMainBinding) bind(DataBindingUtil.getDefaultComponent(), view, R.layout.activity_main);
    }
}
