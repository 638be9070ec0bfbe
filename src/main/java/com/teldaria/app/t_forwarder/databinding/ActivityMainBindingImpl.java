/*
 * Binds activity_main without any expressions of its own: its one variable, the view model, is
 * only forwarded into the included content binding. Each rebind pass ends by running content's
 * bindings in the same pass. Two dirty bits track the work: 0x1 means the view model was replaced
 * and 0x2 means a full rebind. hasPendingBindings also asks content, so a pending change in either
 * layout counts.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.BR;
import com.teldaria.app.t_forwarder.R;

/**
 * Binds activity_main: the view model only passes through to the included content binding, which
 * binds the pages, the loading bar and the fab.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 1 is the app_bar_main include inside the root (slot 0); nav_view has an id but no
        // expression, so it is found by id into slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(3);
        sIncludes.setIncludes(0,
            new String[] {"app_bar_main"},
            new int[] {1},
            new int[] {R.layout.app_bar_main});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.nav_view, 2);
    }

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because this binding registers no observable. The three casts
        // rely on the slot layout set up in the static block.
        super(bindingComponent, root, 0
            , (AppBarMainBinding) bindings[1]
            , (androidx.drawerlayout.widget.DrawerLayout) bindings[0]
            , (com.google.android.material.navigation.NavigationView) bindings[2]
            );
        this.drawerLayout.setTag(null);
        setRootTag(root);
        // This replaces the all-ones start value with the full-rebind bit alone. The first
        // executeBindings still passes the 0x3 test and hands the view model, possibly null, to
        // content.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // content keeps its own flags, so it is invalidated separately. requestRebind then
        // schedules this binding, whose pass also runs content.
        content.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return content.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        if (BR.viewModel == variableId) {
            setViewModel((com.teldaria.app.t_forwarder.view_model.MainActivityViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(@Nullable com.teldaria.app.t_forwarder.view_model.MainActivityViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Bit 0x1 alone is enough, because executeBindings tests 0x3. A new view model, or null,
        // reaches content on the next pass.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is read here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;

        // Example: setViewModel(vm) sets 0x1, and 0x1 & 0x3 is nonzero. So
        // content.setViewModel(vm) marks content dirty before it is executed below.
        if ((dirtyFlags & 0x3L) != 0) {

            this.content.setViewModel(viewModel);
        }
        // This runs content's pending bindings now, after the view model hand-off above. With the
        // two steps swapped, content would be bound with the old view model until another pass.
        executeBindingsOn(content);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
