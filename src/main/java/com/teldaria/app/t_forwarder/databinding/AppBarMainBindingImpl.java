/*
 * Keeps the app bar content in step with MainActivityViewModel. Five observables on the view model
 * each own a listener slot and a dirty bit; the view model itself owns bit 0x20 and a full rebind
 * owns 0x40. A change comes in through onFieldChange or setViewModel, which set bits and request a
 * rebind. executeBindings then snapshots and clears the flags, re-reads and re-registers only the
 * observables whose masks match, and writes only the affected views. The fab's click goes through
 * a numbered callback into _internalCallbackOnClick, which calls onStartClick on whichever view
 * model is current at click time.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.BR;
import com.teldaria.app.t_forwarder.R;

/**
 * Binds app_bar_main: selectedTab shows one page (0 settings with the fab, 1 about, 2 unlock),
 * isLoading shows the loading bar, the unlock page shows the limit texts, and the fab calls
 * onStartClick.
 */
public class AppBarMainBindingImpl extends AppBarMainBinding implements com.teldaria.app.t_forwarder.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The toolbar has an id but no expression, so it is found by id into slot 9. Slots 0 to 7
        // are the tagged views and slot 8 is the fab.
        sViewsWithIds.put(R.id.toolbar, 9);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;
    @NonNull
    private final android.widget.ScrollView mboundView2;
    @NonNull
    private final android.widget.ScrollView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.Button mboundView6;
    @NonNull
    private final android.widget.ProgressBar mboundView7;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public AppBarMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are ten slots: the eight tagged views at 0 to 7, the fab at 8 and the toolbar at
        // 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private AppBarMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five listener slots, one per observable in flag bits 0 to 4.
        super(bindingComponent, root, 5
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[8]
            , (androidx.appcompat.widget.Toolbar) bindings[9]
            );
        this.fab.setTag(null);
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ScrollView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ScrollView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.Button) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.ProgressBar) bindings[7];
        this.mboundView7.setTag(null);
        // Attaching this binding to the root is what lets a later bind(view) on the same root find
        // it.
        setRootTag(root);
        // listeners
        mCallback1 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 1);
        // This replaces the all-ones start value with bit 0x40, which is part of every mask below.
        // The first pass therefore reads all five observables and attaches the fab listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // There are no included bindings, so only this binding's own flags count.
        return false;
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
            // Bit 0x20 is in every read mask (0x61 to 0x70). A new view model therefore forces all
            // five observables to be re-read and re-registered on the next pass.
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each slot (see the flag mapping) is a whole observable; slot n sets dirty bit n.
        if (fieldId == BR._all) {
            synchronized(this) {
                // Example: isLoading changes in slot 4, so 1L << 4 = 0x10 is set. The next pass
                // matches only the two 0x70 blocks.
                mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        // Any other fieldId leaves the flags alone and reports no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and zeroed under the lock. A change that arrives during this pass
        // sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The view model is read once into a local, so a concurrent setViewModel cannot switch
        // view models halfway through the pass.
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
        // Defaults apply when the view model or an observable is null: tab 0, null texts and not
        // loading. Each value is written to views only under the same mask it was read under.
        androidx.databinding.ObservableInt viewModelSelectedTab = null;
        int viewModelSelectedTabGet = 0;
        androidx.databinding.ObservableField<android.text.Spanned> viewModelMessagesLimitText = null;
        android.text.Spanned viewModelMessagesLimitTextGet = null;
        androidx.databinding.ObservableField<android.text.Spanned> viewModelMessagesLeftText = null;
        android.text.Spanned viewModelMessagesLeftTextGet = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelUnlockBtnText = null;
        java.lang.String viewModelUnlockBtnTextGet = null;
        androidx.databinding.ObservableBoolean viewModelIsLoading = null;
        boolean viewModelIsLoadingGet = false;

        if ((dirtyFlags & 0x61L) != 0) {
                if (viewModel != null) {
                    // read viewModel.selectedTab
                    viewModelSelectedTab = viewModel.getSelectedTab();
                }
                // Registration runs even for null, so slot 0 drops any listener left on the
                // previous view model's selectedTab.
                updateRegistration(0, viewModelSelectedTab);
                if (viewModelSelectedTab != null) {
                    viewModelSelectedTabGet = viewModelSelectedTab.get();
                }
        }
        if ((dirtyFlags & 0x62L) != 0) {
                if (viewModel != null) {
                    // read viewModel.messagesLimitText
                    viewModelMessagesLimitText = viewModel.getMessagesLimitText();
                }
                // Each read follows the same pattern, and the slot number passed here must match
                // the flag bit. onFieldChange turns slot n into bit 1L << n.
                updateRegistration(1, viewModelMessagesLimitText);
                if (viewModelMessagesLimitText != null) {
                    viewModelMessagesLimitTextGet = viewModelMessagesLimitText.get();
                }
        }
        if ((dirtyFlags & 0x64L) != 0) {
                if (viewModel != null) {
                    // read viewModel.messagesLeftText
                    viewModelMessagesLeftText = viewModel.getMessagesLeftText();
                }
                updateRegistration(2, viewModelMessagesLeftText);
                if (viewModelMessagesLeftText != null) {
                    viewModelMessagesLeftTextGet = viewModelMessagesLeftText.get();
                }
        }
        if ((dirtyFlags & 0x68L) != 0) {
                if (viewModel != null) {
                    // read viewModel.unlockBtnText
                    viewModelUnlockBtnText = viewModel.getUnlockBtnText();
                }
                updateRegistration(3, viewModelUnlockBtnText);
                if (viewModelUnlockBtnText != null) {
                    viewModelUnlockBtnTextGet = viewModelUnlockBtnText.get();
                }
        }
        if ((dirtyFlags & 0x70L) != 0) {
                if (viewModel != null) {
                    // read viewModel.isLoading
                    viewModelIsLoading = viewModel.isLoading();
                }
                updateRegistration(4, viewModelIsLoading);
                if (viewModelIsLoading != null) {
                    viewModelIsLoadingGet = viewModelIsLoading.get();
                }
        }
        // batch finished
        if ((dirtyFlags & 0x61L) != 0) {

            // The fab starts and stops forwarding of the chats picked on the settings page, so it
            // is shown with that page only.
            this.fab.setVisibility(((viewModelSelectedTabGet) == (0)) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // Example: selectedTab 2 shows only mboundView3 and hides the fab and the other pages.
            // A null view model leaves the tab at 0, so the settings page and the fab show.
            this.mboundView1.setVisibility(((viewModelSelectedTabGet) == (0)) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.mboundView2.setVisibility(((viewModelSelectedTabGet) == (1)) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            this.mboundView3.setVisibility(((viewModelSelectedTabGet) == (2)) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x62L) != 0) {

            // mboundView4 and mboundView5 take Spanned text, so the spans the view model builds
            // reach the views as a CharSequence.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, viewModelMessagesLimitTextGet);
        }
        if ((dirtyFlags & 0x64L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, viewModelMessagesLeftTextGet);
        }
        if ((dirtyFlags & 0x68L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView6, viewModelUnlockBtnTextGet);
        }
        if ((dirtyFlags & 0x70L) != 0) {

            // When isLoading is false, or there is no view model, the loading bar is set to GONE
            // so it takes no space.
            this.mboundView7.setVisibility((viewModelIsLoadingGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }
        if ((dirtyFlags & 0x40L) != 0) {

            // Only the full-rebind bit attaches the listener, so it is set once per invalidateAll.
            // The listener looks up the view model at click time instead of capturing it here.
            this.fab.setOnClickListener(mCallback1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
        if (viewModel != null) {
            // A click before any view model is set does nothing.
            viewModel.onStartClick();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.selectedTab
        flag 1 (0x2L): viewModel.messagesLimitText
        flag 2 (0x4L): viewModel.messagesLeftText
        flag 3 (0x8L): viewModel.unlockBtnText
        flag 4 (0x10L): viewModel.isLoading
        flag 5 (0x20L): viewModel
        flag 6 (0x40L): null
    flag mapping end*/
}
