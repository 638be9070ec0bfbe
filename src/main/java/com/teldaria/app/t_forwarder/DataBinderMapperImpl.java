/*
 * Tells the data-binding runtime which binding class to create for each of the app's four layouts.
 * LAYOUTS, layoutIds and the switch in getDataBinder are parallel by index, so a layout that is
 * added or moved has to change all three in step. Both lookups check the root view's tag, and
 * unknown ids or tags yield null or 0.
 */
package com.teldaria.app.t_forwarder;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.databinding.ActivityMainBindingImpl;
import com.teldaria.app.t_forwarder.databinding.AppBarMainBindingImpl;
import com.teldaria.app.t_forwarder.databinding.FragmentSettingsAdditionalBindingImpl;
import com.teldaria.app.t_forwarder.databinding.FragmentSettingsMainBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the app's data-binding layouts to their bindings; the root of each carries the tag
 * "layout/<name>_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String[] LAYOUTS = {"activity_main", "app_bar_main", "fragment_settings_main", "fragment_settings_additional"};
    private static final String[] BR_NAMES = {"_all", "viewModel", "viewModelSettings"};

    /**
     * Built per call from R.layout values; index i here names the same layout as LAYOUTS[i].
     */
    private static int[] layoutIds() {
        return new int[] {R.layout.activity_main, R.layout.app_bar_main, R.layout.fragment_settings_main, R.layout.fragment_settings_additional};
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int[] ids = layoutIds();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != layoutId) continue;
            Object tag = view.getTag();
            // For activity_main the root must carry "layout/activity_main_0"; any other tag,
            // including null, throws instead of binding the wrong views.
            if (!("layout/" + LAYOUTS[i] + "_0").equals(tag)) {
                throw new IllegalArgumentException("The tag for " + LAYOUTS[i] + " is invalid. Received: " + tag);
            }
            switch (i) {
                case 0: return new ActivityMainBindingImpl(component, view);
                case 1: return new AppBarMainBindingImpl(component, view);
                case 2: return new FragmentSettingsMainBindingImpl(component, view);
                // Index 3 falls to default; only four layouts exist, so no other index reaches the
                // switch.
                default: return new FragmentSettingsAdditionalBindingImpl(component, view);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout has a <merge> root.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        int[] ids = layoutIds();
        for (int i = 0; i < ids.length; i++) {
            if (("layout/" + LAYOUTS[i] + "_0").equals(tag)) return ids[i];
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids outside 0..2 give null, e.g. 3 or -1.
        return localId >= 0 && localId < BR_NAMES.length ? BR_NAMES[localId] : null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        List<DataBinderMapper> result = new ArrayList<>(1);
        // The base-adapters mapper is listed so its bindings are found too.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
