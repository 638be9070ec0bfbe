/*
 * Binds a settings screen's views to two view models. An additional-settings model drives the
 * filter controls, and a main model drives the working state and a forwarding checkbox. Setters
 * and observable changes only set bits in the shared mDirtyFlags mask under a lock and request a
 * rebind. executeBindings later takes and clears that mask, reads the models, re-registers their
 * observables and writes only to the views whose bits are set. User actions flow the other way:
 * checkbox, switch and button events reach the settings model through numbered callbacks, and the
 * forwarding checkbox writes its state back into the main model.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.teldaria.app.t_forwarder.BR;
import com.teldaria.app.t_forwarder.R;

/**
 * Implements both callback listener interfaces so the four callback objects built in the
 * constructor can route events back here by source id: 1 and 2 for checked changes, 3 and 4 for
 * clicks.
 */
public class FragmentSettingsAdditionalBindingImpl extends FragmentSettingsAdditionalBinding implements com.teldaria.app.t_forwarder.generated.callback.OnCheckedChangeListener.Listener, com.teldaria.app.t_forwarder.generated.callback.OnClickListener.Listener {

    /**
     * Both tables stay null, so mapBindings is given no included-layout table and no id-only view
     * table for this layout.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    /**
     * Views that are not public fields of the base class. The number in each name is the view's
     * slot in the bindings array, so mboundView7 is bindings[7], the Switch.
     */
    @NonNull
    private final android.widget.TextView mboundView10;
    @NonNull
    private final android.widget.Button mboundView12;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView6;
    @NonNull
    private final android.widget.Switch mboundView7;
    @NonNull
    private final android.widget.Button mboundView9;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    /**
     * Each callback keeps the source id of its name: mCallback1 and mCallback2 report checked
     * changes, mCallback3 and mCallback4 report clicks. They are attached to views only when bit
     * 0x200 is set.
     */
    @Nullable
    private final android.widget.CompoundButton.OnCheckedChangeListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.widget.CompoundButton.OnCheckedChangeListener mCallback2;
    /**
     * Cached adapter that is reused across passes. executeBindings re-points it at the current
     * main model through setValue rather than allocating a new listener on each pass.
     */
    private OnCheckedChangeListenerImpl mViewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener;
    /**
     * Same reuse for the text-changed adapter that forwards edits in etFilterWord to the settings
     * model.
     */
    private OnTextChangedImpl mViewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener cbCopyPastMessagesandroidCheckedAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs when cbCopyPastMessages changes its checked state and copies that state into
        // viewModel.isTraditionalForwarding. Setting the observable fires slot 2 in onFieldChange,
        // which sets bit 0x4, and the next pass calls setChecked with the value the box already
        // shows.
        @Override
        public void onChange() {
            // Inverse of viewModel.isTraditionalForwarding
            //         is viewModel.isTraditionalForwarding.set(cbCopyPastMessages.isChecked())
            boolean viewModelIsTraditionalForwardingIsTraditionalForwardingCbCopyPastMessagesIsChecked = false;
            // viewModel.isTraditionalForwarding
            androidx.databinding.ObservableBoolean viewModelIsTraditionalForwarding = null;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = false;
            // viewModel
            com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
            // cb_copy_past_messages.isChecked()
            boolean cbCopyPastMessagesIsChecked = false;



            cbCopyPastMessagesIsChecked = cbCopyPastMessages.isChecked();
            viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {




                viewModelIsTraditionalForwarding = viewModel.isTraditionalForwarding();

                // With no main model or a null observable there is nothing to write, so the box
                // keeps its new state and the model is not updated.
                if (viewModelIsTraditionalForwarding != null) {
                    viewModelIsTraditionalForwardingIsTraditionalForwardingCbCopyPastMessagesIsChecked = cbCopyPastMessagesIsChecked;
                    viewModelIsTraditionalForwarding.set(((boolean) (viewModelIsTraditionalForwardingIsTraditionalForwardingCbCopyPastMessagesIsChecked)));
                }
            }
        }
    };
    // End Inverse Binding Event Handlers

    public FragmentSettingsAdditionalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated layout and collects its 13 bound views into an array
        // indexed by binding slot, which the private constructor then unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsAdditionalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the number of observable slots, matching local field ids 0 to 6 used by
        // updateRegistration and onFieldChange. The six cast views become the base class's public
        // fields; for example bindings[1] is cbCopyPastMessages.
        super(bindingComponent, root, 7
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.CheckBox) bindings[1]
            , (android.widget.CheckBox) bindings[4]
            , (com.google.android.material.chip.ChipGroup) bindings[11]
            , (android.widget.EditText) bindings[8]
            , (android.widget.LinearLayout) bindings[5]
            );
        // Tags are cleared once mapping is done, so the views no longer carry the binding markers
        // mapBindings used to find them.
        this.cbAutoRun.setTag(null);
        this.cbCopyPastMessages.setTag(null);
        this.cbFilters.setTag(null);
        this.containerFiltersWords.setTag(null);
        this.etFilterWord.setTag(null);
        this.filterMainView.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView12 = (android.widget.Button) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.Switch) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (android.widget.Button) bindings[9];
        this.mboundView9.setTag(null);
        // Tags the root with this binding so DataBindingUtil lookups on the same root view return
        // this instance.
        setRootTag(root);
        // listeners
        mCallback2 = new com.teldaria.app.t_forwarder.generated.callback.OnCheckedChangeListener(this, 2);
        // Source ids: 1 belongs to cbFilters, 2 to the switch mboundView7, 3 to the button
        // mboundView9 and 4 to the button mboundView12, as wired in executeBindings.
        mCallback1 = new com.teldaria.app.t_forwarder.generated.callback.OnCheckedChangeListener(this, 1);
        mCallback4 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 4);
        mCallback3 = new com.teldaria.app.t_forwarder.generated.callback.OnClickListener(this, 3);
        // Starting with only bit 0x200 set forces the first executeBindings to compute every
        // expression, because every mask tested there includes 0x200.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the mask instead of OR-ing into it: bit 0x200 alone already selects
                // every binding, so any other pending bits add nothing.
                mDirtyFlags = 0x200L;
        }
        // Schedules a binding pass; views are not written during this call.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit waits for executeBindings, which clears the whole mask at its
            // start.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Each recognised id casts the value directly, so passing the wrong model type for that id
        // throws ClassCastException. Null is accepted and clears the model.
        boolean variableSet = true;
        // Any id other than viewModelSettings and viewModel returns false, so the caller knows the
        // variable is not in this layout.
        if (BR.viewModelSettings == variableId) {
            setViewModelSettings((com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((com.teldaria.app.t_forwarder.view_model.MainActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModelSettings(@Nullable com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel ViewModelSettings) {
        // Bit 0x80 marks the settings model as replaced. Every settings mask tested in
        // executeBindings (0x281, 0x280, 0x288, 0x290, 0x2a0, 0x2c0) contains it, so a new model
        // refreshes all of its bindings and moves the observable registrations.
        this.mViewModelSettings = ViewModelSettings;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        // Notifies observers of this binding object itself, which is separate from the view update
        // requested on the next line.
        notifyPropertyChanged(BR.viewModelSettings);
        super.requestRebind();
    }
    @Override
    public void setViewModel(@Nullable com.teldaria.app.t_forwarder.view_model.MainActivityViewModel ViewModel) {
        // Bit 0x100 appears in every main-model mask (0x306, 0x302, 0x304, 0x300). Swapping the
        // model therefore refreshes enabled states, the text colour, the forwarding checkbox and
        // its listeners.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration, and each slot's handler sets the
        // dirty bit of the same index; for example, slot 3 sets 0x8. Returning true makes the base
        // class request a rebind, while unknown slots report no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelSettingsIsIgnoreFilterWords((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelInWorking((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelIsTraditionalForwarding((androidx.databinding.ObservableBoolean) object, fieldId);
            case 3 :
                return onChangeViewModelSettingsFilterFunctionEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeViewModelSettingsFilterTextError((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeViewModelSettingsFilterText((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewModelSettingsFilterWords((androidx.databinding.ObservableArrayList<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelSettingsIsIgnoreFilterWords(androidx.databinding.ObservableBoolean ViewModelSettingsIsIgnoreFilterWords, int fieldId) {
        // Only BR._all, a change of the whole observable, is treated as dirty; other field ids
        // return false and do not trigger a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * ObservableBoolean.set notifies with BR._all, so each real change of inWorking reaches this
     * branch and sets bit 0x2. Slots 2 to 5 follow the same pattern with bits 0x4 to 0x20.
     */
    private boolean onChangeViewModelInWorking(androidx.databinding.ObservableBoolean ViewModelInWorking, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsTraditionalForwarding(androidx.databinding.ObservableBoolean ViewModelIsTraditionalForwarding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterFunctionEnabled(androidx.databinding.ObservableBoolean ViewModelSettingsFilterFunctionEnabled, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterTextError(androidx.databinding.ObservableField<java.lang.String> ViewModelSettingsFilterTextError, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterText(androidx.databinding.ObservableField<java.lang.String> ViewModelSettingsFilterText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    /**
     * Changes to the list are delivered with field id 0, which is BR._all. Any add, remove or
     * replace in filterWords therefore sets 0x40 and refreshes the empty-list visibility.
     */
    private boolean onChangeViewModelSettingsFilterWords(androidx.databinding.ObservableArrayList<java.lang.String> ViewModelSettingsFilterWords, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is copied and cleared under the lock. A change arriving during this pass sets
        // fresh bits and triggers another pass instead of being lost by the clear.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both models are read once into locals, so a setter called mid-pass cannot mix an old and
        // a new model within one update.
        com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
        com.teldaria.app.t_forwarder.view_model.MainActivityViewModel viewModel = mViewModel;
        // These defaults (null, false, 0) stand in when a model or observable is null, and derived
        // values are computed from them. For example, with no settings model filterFunctionEnabled
        // reads false, so filterMainView becomes GONE.
        androidx.databinding.ObservableBoolean viewModelSettingsIsIgnoreFilterWords = null;
        boolean viewModelSettingsIsIgnoreFilterWordsGet = false;
        java.lang.String viewModelSettingsIsIgnoreFilterWordsGetViewTextViewModelSettingsIsIgnoreFilterWordsGetViewTextMboundView7AndroidStringIgnoreMessagesWithSelectedWordsMboundView7AndroidStringForwardMessagesWithSelectedWordsOnly = null;
        OnTextChangedImpl viewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = null;
        androidx.databinding.ObservableBoolean viewModelSettingsFilterFunctionEnabled = null;
        boolean viewModelSettingsFilterFunctionEnabledGet = false;
        int viewModelSettingsFilterFunctionEnabledViewVISIBLEViewGONE = 0;
        androidx.databinding.ObservableField<java.lang.String> viewModelSettingsFilterTextError = null;
        java.lang.String viewModelSettingsFilterTextErrorGet = null;
        boolean isEmptyViewModelSettingsFilterTextErrorGet = false;
        int viewModelSettingsFilterTextErrorViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.String> viewModelSettingsFilterText = null;
        java.lang.String viewModelSettingsFilterTextGet = null;
        androidx.databinding.ObservableArrayList<java.lang.String> viewModelSettingsFilterWords = null;
        boolean isEmpty = false;
        int viewModelSettingsFilterWordsViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableBoolean viewModelInWorking = null;
        boolean viewModelInWorkingGet = false;
        boolean viewModelInWorkingGetViewModelInWorkingGetBoolean1 = false;
        int viewModelInWorkingGetAndroidColorDarkerGrayViewModelInWorkingGetAndroidColorHoloRedLight = 0;
        androidx.databinding.ObservableBoolean viewModelIsTraditionalForwarding = null;
        boolean viewModelIsTraditionalForwardingGet = false;
        OnCheckedChangeListenerImpl viewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener = null;

        // 0x2f9 is 0x200 plus every settings bit (0x80, 0x40, 0x20, 0x10, 0x8, 0x1). The block is
        // skipped when only main-model bits are set.
        if ((dirtyFlags & 0x2f9L) != 0) {


            // 0x281 means a full rebind, a new settings model, or a change to isIgnoreFilterWords;
            // all three affect the switch's checked state and label.
            if ((dirtyFlags & 0x281L) != 0) {

                    if (viewModelSettings != null) {
                        // read viewModelSettings.isIgnoreFilterWords
                        viewModelSettingsIsIgnoreFilterWords = viewModelSettings.isIgnoreFilterWords();
                    }
                    // Re-registering slot 0 on each pass moves the listener to the current
                    // observable, or drops it when that is null. Changes on a replaced model then
                    // stop marking this binding dirty.
                    updateRegistration(0, viewModelSettingsIsIgnoreFilterWords);


                    if (viewModelSettingsIsIgnoreFilterWords != null) {
                        // read viewModelSettings.isIgnoreFilterWords.get()
                        viewModelSettingsIsIgnoreFilterWordsGet = viewModelSettingsIsIgnoreFilterWords.get();
                    }
                if((dirtyFlags & 0x281L) != 0) {
                    if(viewModelSettingsIsIgnoreFilterWordsGet) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }


                    // read viewModelSettings.isIgnoreFilterWords.get() ? @string/ignore_messages_with_selected_words : @string/forward_messages_with_selected_words_only
                    viewModelSettingsIsIgnoreFilterWordsGetViewTextViewModelSettingsIsIgnoreFilterWordsGetViewTextMboundView7AndroidStringIgnoreMessagesWithSelectedWordsMboundView7AndroidStringForwardMessagesWithSelectedWordsOnly = ((viewModelSettingsIsIgnoreFilterWordsGet) ? (mboundView7.getResources().getString(R.string.ignore_messages_with_selected_words)) : (mboundView7.getResources().getString(R.string.forward_messages_with_selected_words_only)));
            }
                // 0x280 omits every observable bit because the text listener depends only on which
                // settings model is bound, not on any value inside it.
                if ((dirtyFlags & 0x280L) != 0) {

                        // With no settings model the local stays null, so setTextWatcher below
                        // receives no OnTextChanged handler.
                        if (viewModelSettings != null) {
                            // read viewModelSettings::onTextChanged
                            viewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = (((mViewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged == null) ? (mViewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = new OnTextChangedImpl()) : mViewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged).setValue(viewModelSettings));
                        }
                }

                if ((dirtyFlags & 0x288L) != 0) {

                        if (viewModelSettings != null) {
                            // read viewModelSettings.filterFunctionEnabled
                            viewModelSettingsFilterFunctionEnabled = viewModelSettings.getFilterFunctionEnabled();
                        }
                        // Slot 3 tracks filterFunctionEnabled. For example, false yields GONE for
                        // filterMainView and leaves cbFilters unchecked.
                        updateRegistration(3, viewModelSettingsFilterFunctionEnabled);


                        if (viewModelSettingsFilterFunctionEnabled != null) {
                            // read viewModelSettings.filterFunctionEnabled.get()
                            viewModelSettingsFilterFunctionEnabledGet = viewModelSettingsFilterFunctionEnabled.get();
                        }
                    if((dirtyFlags & 0x288L) != 0) {
                        if(viewModelSettingsFilterFunctionEnabledGet) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }


                        // read viewModelSettings.filterFunctionEnabled.get() ? View.VISIBLE : View.GONE
                        viewModelSettingsFilterFunctionEnabledViewVISIBLEViewGONE = ((viewModelSettingsFilterFunctionEnabledGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                }
                // TextUtils.isEmpty is true for both null and "". The error label is therefore
                // hidden unless the error text has at least one character; "x" makes it VISIBLE.
                if ((dirtyFlags & 0x290L) != 0) {

                        if (viewModelSettings != null) {
                            // read viewModelSettings.filterTextError
                            viewModelSettingsFilterTextError = viewModelSettings.getFilterTextError();
                        }
                        updateRegistration(4, viewModelSettingsFilterTextError);


                        if (viewModelSettingsFilterTextError != null) {
                            // read viewModelSettings.filterTextError.get()
                            viewModelSettingsFilterTextErrorGet = viewModelSettingsFilterTextError.get();
                        }


                        // read TextUtils.isEmpty(viewModelSettings.filterTextError.get())
                        isEmptyViewModelSettingsFilterTextErrorGet = android.text.TextUtils.isEmpty(viewModelSettingsFilterTextErrorGet);
                    if((dirtyFlags & 0x290L) != 0) {
                        if(isEmptyViewModelSettingsFilterTextErrorGet) {
                                dirtyFlags |= 0x800L;
                        }
                        else {
                                dirtyFlags |= 0x400L;
                        }
                    }


                        // read TextUtils.isEmpty(viewModelSettings.filterTextError.get()) ? View.GONE : View.VISIBLE
                        viewModelSettingsFilterTextErrorViewGONEViewVISIBLE = ((isEmptyViewModelSettingsFilterTextErrorGet) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                }
                // Only the model-to-view direction exists here. Edits in etFilterWord reach the
                // model through viewModelSettings.onTextChanged, set up under 0x280, not through
                // filterText.
                if ((dirtyFlags & 0x2a0L) != 0) {

                        if (viewModelSettings != null) {
                            // read viewModelSettings.filterText
                            viewModelSettingsFilterText = viewModelSettings.getFilterText();
                        }
                        updateRegistration(5, viewModelSettingsFilterText);


                        if (viewModelSettingsFilterText != null) {
                            // read viewModelSettings.filterText.get()
                            viewModelSettingsFilterTextGet = viewModelSettingsFilterText.get();
                        }
                }
                // If filterWords is null, isEmpty stays false and containerFiltersWords becomes
                // VISIBLE. An empty list gives GONE, and one word gives VISIBLE.
                if ((dirtyFlags & 0x2c0L) != 0) {

                        if (viewModelSettings != null) {
                            // read viewModelSettings.filterWords
                            viewModelSettingsFilterWords = viewModelSettings.getFilterWords();
                        }
                        updateRegistration(6, viewModelSettingsFilterWords);


                        if (viewModelSettingsFilterWords != null) {
                            // read viewModelSettings.filterWords.isEmpty()
                            isEmpty = viewModelSettingsFilterWords.isEmpty();
                        }
                    if((dirtyFlags & 0x2c0L) != 0) {
                        if(isEmpty) {
                                dirtyFlags |= 0x80000L;
                        }
                        else {
                                dirtyFlags |= 0x40000L;
                        }
                    }


                        // read viewModelSettings.filterWords.isEmpty() ? View.GONE : View.VISIBLE
                        viewModelSettingsFilterWordsViewGONEViewVISIBLE = ((isEmpty) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
                }
        }
        // batch finished
        if ((dirtyFlags & 0x306L) != 0) {


            // 0x302 means a full rebind, a new main model, or a change to inWorking; it drives
            // both the enabled flags and the label colour.
            if ((dirtyFlags & 0x302L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.inWorking
                        viewModelInWorking = viewModel.getInWorking();
                    }
                    // Slot 1 follows inWorking, so each set on it reaches
                    // onChangeViewModelInWorking and sets bit 0x2.
                    updateRegistration(1, viewModelInWorking);


                    if (viewModelInWorking != null) {
                        // read viewModel.inWorking.get()
                        viewModelInWorkingGet = viewModelInWorking.get();
                    }
                if((dirtyFlags & 0x302L) != 0) {
                    if(viewModelInWorkingGet) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
                    // read !viewModel.inWorking.get()
                    viewModelInWorkingGetViewModelInWorkingGetBoolean1 = !viewModelInWorkingGet;
                    // read viewModel.inWorking.get() ? @android:color/darker_gray : @android:color/holo_red_light
                    if (viewModelInWorkingGet) {
                            // The colour is resolved against mboundView2's context at bind time:
                            // inWorking true picks darker_gray, false picks holo_red_light.
                            viewModelInWorkingGetAndroidColorDarkerGrayViewModelInWorkingGetAndroidColorHoloRedLight = getColorFromResource(mboundView2, android.R.color.darker_gray);
                    }
                    else {
                            viewModelInWorkingGetAndroidColorDarkerGrayViewModelInWorkingGetAndroidColorHoloRedLight = getColorFromResource(mboundView2, android.R.color.holo_red_light);
                    }
            }

                // 0x304 covers only the checked value of the forwarding box; its listeners are
                // rebuilt under 0x300.
                if ((dirtyFlags & 0x304L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.isTraditionalForwarding
                            viewModelIsTraditionalForwarding = viewModel.isTraditionalForwarding();
                        }
                        // Slot 2 is the same observable the inverse listener writes to, so a user
                        // toggle comes back through this registration.
                        updateRegistration(2, viewModelIsTraditionalForwarding);


                        if (viewModelIsTraditionalForwarding != null) {
                            // read viewModel.isTraditionalForwarding.get()
                            viewModelIsTraditionalForwardingGet = viewModelIsTraditionalForwarding.get();
                        }
                }

                // As with the text adapter, the checked listener is re-pointed only when the main
                // model itself changes.
                if ((dirtyFlags & 0x300L) != 0) {

                        if (viewModel != null) {
                            // read viewModel::onTraditionalForwardingChecked
                            viewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener = (((mViewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener == null) ? (mViewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener = new OnCheckedChangeListenerImpl()) : mViewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener).setValue(viewModel));
                        }
                }
        }
        // batch finished
        if ((dirtyFlags & 0x302L) != 0) {

            // Every view here shares one value, !inWorking. With inWorking true each view is
            // disabled. With no main model, inWorking reads false and the views stay enabled.
            this.cbAutoRun.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.cbCopyPastMessages.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.cbFilters.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.containerFiltersWords.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.etFilterWord.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.mboundView12.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.mboundView2.setTextColor(viewModelInWorkingGetAndroidColorDarkerGrayViewModelInWorkingGetAndroidColorHoloRedLight);
            this.mboundView6.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.mboundView7.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
            this.mboundView9.setEnabled(viewModelInWorkingGetViewModelInWorkingGetBoolean1);
        }
        if ((dirtyFlags & 0x304L) != 0) {

            // Runs on every change to the observable, including changes that came from the
            // checkbox itself through the inverse listener.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.cbCopyPastMessages, viewModelIsTraditionalForwardingGet);
        }
        if ((dirtyFlags & 0x300L) != 0) {

            // Gives cbCopyPastMessages both the model's listener and the inverse listener in one
            // call. A user toggle then both calls onTraditionalForwardingChecked and writes the
            // value back.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.cbCopyPastMessages, viewModelOnTraditionalForwardingCheckedAndroidWidgetCompoundButtonOnCheckedChangeListener, cbCopyPastMessagesandroidCheckedAttrChanged);
        }
        if ((dirtyFlags & 0x288L) != 0) {

            // Toggling cbFilters fires callback 1, which calls onFilterEnabledCheckedChanged on
            // the settings model; the model's filterFunctionEnabled then comes back here.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.cbFilters, viewModelSettingsFilterFunctionEnabledGet);
            this.filterMainView.setVisibility(viewModelSettingsFilterFunctionEnabledViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x200L) != 0) {

            // These listeners need bit 0x200 alone because they read mViewModelSettings when an
            // event fires. Replacing the settings model therefore needs no re-attachment.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.cbFilters, mCallback1, (androidx.databinding.InverseBindingListener)null);
            this.mboundView12.setOnClickListener(mCallback4);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView7, mCallback2, (androidx.databinding.InverseBindingListener)null);
            this.mboundView9.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x2c0L) != 0) {

            this.containerFiltersWords.setVisibility(viewModelSettingsFilterWordsViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x2a0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.etFilterWord, viewModelSettingsFilterTextGet);
        }
        if ((dirtyFlags & 0x280L) != 0) {

            // Only the OnTextChanged phase is set; the before, after and inverse slots are null,
            // so etFilterWord has no two-way text binding.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.etFilterWord, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)viewModelSettingsOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, (androidx.databinding.InverseBindingListener)null);
        }
        if ((dirtyFlags & 0x290L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView10, viewModelSettingsFilterTextErrorGet);
            this.mboundView10.setVisibility(viewModelSettingsFilterTextErrorViewGONEViewVISIBLE);
        }
        if ((dirtyFlags & 0x281L) != 0) {

            // The switch carries both its checked state and its label: isIgnoreFilterWords true
            // shows ignore_messages_with_selected_words, false shows
            // forward_messages_with_selected_words_only.
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView7, viewModelSettingsIsIgnoreFilterWordsGet);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView7, viewModelSettingsIsIgnoreFilterWordsGetViewTextViewModelSettingsIsIgnoreFilterWordsGetViewTextMboundView7AndroidStringIgnoreMessagesWithSelectedWordsMboundView7AndroidStringForwardMessagesWithSelectedWordsOnly);
        }
    }
    // Listener Stub Implementations
    public static class OnTextChangedImpl implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged{
        private com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel value;
        /**
         * Returns null for a null model, so the caller can pass the result straight to the adapter
         * instead of a listener with no target. The null value is still stored.
         */
        public OnTextChangedImpl setValue(com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(java.lang.CharSequence arg0, int arg1, int arg2, int arg3) {
            // Forwards all four arguments unchanged. executeBindings attaches this object only
            // after setValue with a non-null model.
            this.value.onTextChanged(arg0, arg1, arg2, arg3);
        }
    }
    /**
     * Forwards checked changes of cbCopyPastMessages to onTraditionalForwardingChecked and is
     * re-pointed through setValue in the same way as OnTextChangedImpl.
     */
    public static class OnCheckedChangeListenerImpl implements android.widget.CompoundButton.OnCheckedChangeListener{
        private com.teldaria.app.t_forwarder.view_model.MainActivityViewModel value;
        public OnCheckedChangeListenerImpl setValue(com.teldaria.app.t_forwarder.view_model.MainActivityViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onCheckedChanged(android.widget.CompoundButton arg0, boolean arg1) {
            this.value.onTraditionalForwardingChecked(arg0, arg1);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnCheckedChanged(int sourceId , android.widget.CompoundButton callbackArg_0, boolean callbackArg_1) {
        // sourceId is the id given to each callback in the constructor. Only the checked flag is
        // passed on; the CompoundButton argument is ignored.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // viewModelSettings
                com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
                // viewModelSettings != null
                boolean viewModelSettingsJavaLangObjectNull = false;



                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {


                    viewModelSettings.onFilterEnabledCheckedChanged(callbackArg_1);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // viewModelSettings
                com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
                // viewModelSettings != null
                boolean viewModelSettingsJavaLangObjectNull = false;



                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {


                    viewModelSettings.onIgnoreFilterWordsCheckedChanged(callbackArg_1);
                }
                break;
            }
        }
    }
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Source 3 is mboundView9 and calls addFilterClick; source 4 is mboundView12 and calls
        // clearFilterClick. A click with no settings model bound does nothing.
        switch(sourceId) {
            case 3: {
                // localize variables for thread safety
                // viewModelSettings
                com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
                // viewModelSettings != null
                boolean viewModelSettingsJavaLangObjectNull = false;



                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {


                    viewModelSettings.addFilterClick();
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // viewModelSettings
                com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
                // viewModelSettings != null
                boolean viewModelSettingsJavaLangObjectNull = false;



                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {


                    viewModelSettings.clearFilterClick();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModelSettings.isIgnoreFilterWords
        flag 1 (0x2L): viewModel.inWorking
        flag 2 (0x4L): viewModel.isTraditionalForwarding
        flag 3 (0x8L): viewModelSettings.filterFunctionEnabled
        flag 4 (0x10L): viewModelSettings.filterTextError
        flag 5 (0x20L): viewModelSettings.filterText
        flag 6 (0x40L): viewModelSettings.filterWords
        flag 7 (0x80L): viewModelSettings
        flag 8 (0x100L): viewModel
        flag 9 (0x200L): null
        flag 10 (0x400L): TextUtils.isEmpty(viewModelSettings.filterTextError.get()) ? View.GONE : View.VISIBLE
        flag 11 (0x800L): TextUtils.isEmpty(viewModelSettings.filterTextError.get()) ? View.GONE : View.VISIBLE
        flag 12 (0x1000L): viewModelSettings.filterFunctionEnabled ? View.VISIBLE : View.GONE
        flag 13 (0x2000L): viewModelSettings.filterFunctionEnabled ? View.VISIBLE : View.GONE
        flag 14 (0x4000L): viewModelSettings.isIgnoreFilterWords ? @string/ignore_messages_with_selected_words : @string/forward_messages_with_selected_words_only
        flag 15 (0x8000L): viewModelSettings.isIgnoreFilterWords ? @string/ignore_messages_with_selected_words : @string/forward_messages_with_selected_words_only
        flag 16 (0x10000L): viewModel.inWorking ? @android:color/darker_gray : @android:color/holo_red_light
        flag 17 (0x20000L): viewModel.inWorking ? @android:color/darker_gray : @android:color/holo_red_light
        flag 18 (0x40000L): viewModelSettings.filterWords.isEmpty() ? View.GONE : View.VISIBLE
        flag 19 (0x80000L): viewModelSettings.filterWords.isEmpty() ? View.GONE : View.VISIBLE
    flag mapping end*/
}
