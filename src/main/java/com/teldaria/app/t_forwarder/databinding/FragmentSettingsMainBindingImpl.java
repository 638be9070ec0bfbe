/*
 * Keeps the main settings page in step with MainActivityViewModel. Ten observables on the view
 * model fill listener slots 0 to 9, each with a dirty bit of the same number; bit 0x400 marks a
 * new view model and 0x800 a full rebind. executeBindings gathers all ten into an array,
 * re-registers the dirty ones, then updates only the views whose mask matches, reading values
 * through bool and text. The two RecyclerView adapters come from plain getters and are set only on
 * a view model change or a full rebind. The three buttons call back into the view model by
 * callback id.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.BR;
import com.teldaria.app.t_forwarder.R;

/**
 * Binds fragment_settings_main: the source and destination lists with their headers and clear
 * buttons, the placeholder shown while there are no chats, and the daily statistic with the unlock
 * button (both hidden for premium users).
 */
public class FragmentSettingsMainBindingImpl extends FragmentSettingsMainBinding implements com.teldaria.app.t_forwarder.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The guideline has an id and no expression, so it is found by id into slot 10, after the
        // ten tagged views.
        sViewsWithIds.put(R.id.guideline, 10);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.Button mboundView2;
    @NonNull
    private final androidx.recyclerview.widget.RecyclerView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.Button mboundView5;
    @NonNull
    private final androidx.recyclerview.widget.RecyclerView mboundView6;
    @NonNull
    private final android.widget.TextView mboundView7;
    @NonNull
    private final android.widget.TextView mboundView8;
    @NonNull
    private final android.widget.Button mboundView9;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    public FragmentSettingsMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are eleven slots: the tagged views at 0 to 9 plus the guideline.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Ten listener slots, matching flag bits 0 to 9 and the indexes of the fields array in
        // executeBindings.
        super(bindingComponent, root, 10
            , (androidx.constraintlayout.widget.Guideline) bindings[10]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.Button) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (androidx.recyclerview.widget.RecyclerView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.Button) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (androidx.recyclerview.widget.RecyclerView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.TextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (android.widget.TextView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 3);
        // This replaces the all-ones start value with bit 0x800, which every mask below includes.
        // The first pass therefore registers all ten observables and sets the adapters and click
        // listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x800L;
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
            // Bit 0x400 is in every mask except the click-listener one. A new view model therefore
            // re-registers all slots and resets texts, visibility and both adapters.
            mDirtyFlags |= 0x400L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each slot (see the flag mapping) is a whole observable; slot n sets dirty bit n.
        if (fieldId == BR._all) {
            synchronized(this) {
                // Example: hasChats changes in slot 3, so 1L << 3 = 0x8 is set. The next pass
                // re-registers slot 3 and runs only the 0xc08 view block.
                mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The flags are taken and zeroed under the lock, so a change made during the pass
            // lands in fresh bits for the next pass.
            mDirtyFlags = 0;
        }
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
        // Slots 0-9 in the order of the flag mapping; a slot's value is read when its bit, the
        // viewModel bit (0x400) or the full-rebind bit (0x800) is dirty.
        androidx.databinding.Observable[] fields = new androidx.databinding.Observable[10];
        // All ten getters run whenever a view model is set, dirty or not; only registration and
        // view updates depend on the flags.
        if (viewModel != null) {
            fields[0] = viewModel.getChatSourceText();
            fields[1] = viewModel.getHasSelectedSourceChats();
            fields[2] = viewModel.getInWorking();
            fields[3] = viewModel.getHasChats();
            fields[4] = viewModel.getChatDestinationText();
            fields[5] = viewModel.getHasSelectedDestinationChats();
            fields[6] = viewModel.getRvHolderText();
            fields[7] = viewModel.getStatisticText();
            fields[8] = viewModel.isPremium();
            fields[9] = viewModel.getUnlockBtnText();
        }
        for (int i = 0; i < fields.length; i++) {
            // Example: with dirty 0x8, only i = 3 passes this test, so only hasChats is
            // re-registered. A null view model leaves every entry null, which drops the listeners
            // on the old observables.
            if ((dirtyFlags & ((1L << i) | 0xc00L)) != 0) {
                updateRegistration(i, fields[i]);
            }
        }
        // batch finished
        if ((dirtyFlags & 0xc01L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, text(fields[0]));
        }
        if ((dirtyFlags & 0xc02L) != 0) {

            // The source clear button shows only while source chats are selected.
            this.mboundView2.setVisibility(bool(fields[1]) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if ((dirtyFlags & 0xc04L) != 0) {

            // Selections stay locked while forwarding runs (the adapters follow inWorking too).
            this.mboundView2.setEnabled(!bool(fields[2]));
            this.mboundView5.setEnabled(!bool(fields[2]));
        }
        if ((dirtyFlags & 0xc08L) != 0) {

            // hasChats switches between the two lists and the placeholder text. Example: when it
            // is false, or there is no view model, both lists hide and mboundView7 shows.
            this.mboundView3.setVisibility(bool(fields[3]) ? android.view.View.VISIBLE : android.view.View.GONE);
            this.mboundView6.setVisibility(bool(fields[3]) ? android.view.View.VISIBLE : android.view.View.GONE);
            this.mboundView7.setVisibility(bool(fields[3]) ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if ((dirtyFlags & 0xc10L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, text(fields[4]));
        }
        if ((dirtyFlags & 0xc20L) != 0) {

            this.mboundView5.setVisibility(bool(fields[5]) ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if ((dirtyFlags & 0xc40L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, text(fields[6]));
        }
        if ((dirtyFlags & 0xc80L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView8, text(fields[7]));
        }
        if ((dirtyFlags & 0xd00L) != 0) {

            // isPremium true hides both the daily statistic and the unlock button. A null view
            // model counts as not premium, so both show.
            this.mboundView8.setVisibility(bool(fields[8]) ? android.view.View.GONE : android.view.View.VISIBLE);
            this.mboundView9.setVisibility(bool(fields[8]) ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if ((dirtyFlags & 0xe00L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView9, text(fields[9]));
        }
        if ((dirtyFlags & 0xc00L) != 0) {

            // The adapters are not observed, so a new adapter from the view model reaches the
            // lists only after setViewModel or invalidateAll.
            this.mboundView3.setAdapter(viewModel != null ? viewModel.getRvAdapterSource() : null);
            this.mboundView6.setAdapter(viewModel != null ? viewModel.getRvAdapterDestination() : null);
        }
        if ((dirtyFlags & 0x800L) != 0) {

            // These listeners are attached once per full rebind and look up the view model at
            // click time.
            this.mboundView2.setOnClickListener(mCallback1);
            this.mboundView5.setOnClickListener(mCallback2);
            this.mboundView9.setOnClickListener(mCallback3);
        }
    }

    private static boolean bool(androidx.databinding.Observable field) {
        // Slots 1, 2, 3, 5 and 8 must hold ObservableBoolean, or this cast throws; a null field
        // reads as false.
        return field != null && ((androidx.databinding.ObservableBoolean) field).get();
    }

    private static CharSequence text(androidx.databinding.Observable field) {
        // Slots 0, 4, 6, 7 and 9 must hold an ObservableField whose value is a CharSequence; a
        // null field gives null text.
        return field == null ? null : (CharSequence) ((androidx.databinding.ObservableField<?>) field).get();
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
        // Clicks made before a view model is set are dropped.
        if (viewModel == null) {
            return;
        }
        // An id other than 1, 2 or 3 matches no case and does nothing.
        switch(sourceId) {
            case 1: viewModel.onClearClick(); break;
            case 2: viewModel.onClearDestinationClick(); break;
            case 3: viewModel.unlockClick(); break;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.chatSourceText
        flag 1 (0x2L): viewModel.hasSelectedSourceChats
        flag 2 (0x4L): viewModel.inWorking
        flag 3 (0x8L): viewModel.hasChats
        flag 4 (0x10L): viewModel.chatDestinationText
        flag 5 (0x20L): viewModel.hasSelectedDestinationChats
        flag 6 (0x40L): viewModel.rvHolderText
        flag 7 (0x80L): viewModel.statisticText
        flag 8 (0x100L): viewModel.isPremium
        flag 9 (0x200L): viewModel.unlockBtnText
        flag 10 (0x400L): viewModel
        flag 11 (0x800L): null
    flag mapping end*/
}
