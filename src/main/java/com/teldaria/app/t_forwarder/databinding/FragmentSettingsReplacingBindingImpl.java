/*
 * Connects a settings screen's views to two view models: a MainActivityViewModel that decides
 * whether the controls are usable and whether traditional forwarding is on, and an
 * AdditionalSettingsViewModel that holds the message filter state. Setting either model, or a
 * change in one of seven observed values, ORs a bit into mDirtyFlags and requests a rebind.
 * executeBindings then takes and clears those bits and updates only the views tied to them. User
 * input flows back through numbered callbacks that dispatch to the settings model, a text watcher
 * and a checked listener that wrap the models, and an inverse listener that writes the forwarding
 * checkbox state into the main model.
 */
package com.teldaria.app.t_forwarder.databinding;

import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableArrayList;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.teldaria.app.t_forwarder.R;
import com.teldaria.app.t_forwarder.fragments.additional_settings.AdditionalSettingsViewModel;
import com.teldaria.app.t_forwarder.generated.callback.OnCheckedChangeListener;
import com.teldaria.app.t_forwarder.generated.callback.OnClickListener;
import com.teldaria.app.t_forwarder.view_model.MainActivityViewModel;
import com.google.android.material.chip.ChipGroup;

public class FragmentSettingsReplacingBindingImpl extends FragmentSettingsReplacingBinding implements OnClickListener.Listener, OnCheckedChangeListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Both are null, so mapBindings finds all 14 views through their binding tags; there are
        // no included layouts and no views that are found only by id.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final ScrollView mboundView0;
    /**
     * Each mboundViewN holds the untyped view at bindings[N] from the constructor, so the suffix
     * is that view's index in the mapped array.
     */
    @NonNull
    private final TextView mboundView10;
    @NonNull
    private final LinearLayout mboundView11;
    @NonNull
    private final Button mboundView13;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final LinearLayout mboundView5;
    @NonNull
    private final TextView mboundView6;
    @NonNull
    private final Switch mboundView7;
    @NonNull
    private final Button mboundView9;
    // callbacks
    private final View.OnClickListener mCallback8;
    /**
     * The number passed to each callback's constructor is its sourceId: 1 and 2 are checked-change
     * events and 3 and 4 are clicks. They are dispatched to _internalCallbackOnCheckedChanged and
     * _internalCallbackOnClick.
     */
    private final CompoundButton.OnCheckedChangeListener mCallback6;
    private final View.OnClickListener mCallback7;
    private final CompoundButton.OnCheckedChangeListener mCallback5;
    // listeners
    private OnCheckedChangeListenerImpl traditionalForwardingListener;
    /**
     * Created on first need in executeBindings and then reused; setValue only swaps the settings
     * model it forwards to.
     */
    private OnTextChangedImpl filterTextWatcher;
    // Inverse Binding Event Handlers
    private InverseBindingListener cbCopyPastMessagescbTraditionalForwardingAttrChanged = new InverseBindingListener() {
        // Runs when the user toggles cbCopyPastMessages and pushes the new state into
        // viewModel.isTraditionalForwarding. That set fires field change slot 3, so the next
        // rebind writes the same value back to the checkbox. If either the model or the observable
        // is null, the click is not stored.
        @Override
        public void onChange() {
            // Inverse of viewModel.isTraditionalForwarding
            boolean isChecked = cbCopyPastMessages.isChecked();
            MainActivityViewModel viewModel = mViewModel;
            if (viewModel != null) {
                ObservableBoolean viewModelIsTraditionalForwarding = viewModel.isTraditionalForwarding();
                if (viewModelIsTraditionalForwarding != null) {
                    viewModelIsTraditionalForwarding.set(isChecked);
                }
            }
        }
    };
    // Structure notification
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * The 14 passed to mapBindings is the number of views in the bindings array, indices 0 to 13.
     */
    public FragmentSettingsReplacingBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private FragmentSettingsReplacingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the count of observable slots that updateRegistration may use, local field ids
        // 0 to 6, which matches the cases in onFieldChange.
        super(bindingComponent, root, 7
            , (CheckBox) bindings[3]
            , (CheckBox) bindings[1]
            , (CheckBox) bindings[4]
            , (ChipGroup) bindings[12]
            , (EditText) bindings[8]
            );
        // Clearing each tag removes the binding marker that mapBindings used to find the view, so
        // the view is not mapped again.
        this.cbAutoRun.setTag(null);
        this.cbCopyPastMessages.setTag(null);
        this.cbFilters.setTag(null);
        this.containerFiltersWords.setTag(null);
        this.etFilterWord.setTag(null);
        this.mboundView0 = (ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (TextView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (LinearLayout) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView13 = (Button) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView5 = (LinearLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (Switch) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (Button) bindings[9];
        this.mboundView9.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new OnClickListener(this, 4);
        mCallback6 = new OnCheckedChangeListener(this, 2);
        mCallback7 = new OnClickListener(this, 3);
        mCallback5 = new OnCheckedChangeListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing. This works because 0x200 is part of every mask that
                // executeBindings tests, so this one bit forces every branch to run. It also
                // replaces the all-ones start value.
                mDirtyFlags = 0x200L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit left in mDirtyFlags, whether it comes from a model setter, an observed field
            // or invalidateAll, counts as a pending rebind until executeBindings clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 sets the settings model and id 1 sets the main model. Any other id is
        // rejected with false, so the caller knows this layout has no such variable.
        if (2 == variableId) {
            setViewModelSettings((AdditionalSettingsViewModel) variable);
        }
        else if (1 == variableId) {
            setViewModel((MainActivityViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModelSettings(@Nullable AdditionalSettingsViewModel ViewModelSettings) {
        // Bit 0x80 is part of every settings-side mask (0x281, 0x284, 0x280, 0x290, 0x2a0, 0x2c0),
        // so a new settings model refreshes all filter views and re-registers all five of its
        // observables.
        this.mViewModelSettings = ViewModelSettings;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public void setViewModel(@Nullable MainActivityViewModel ViewModel) {
        // Bit 0x100 is part of every main-model mask (0x302, 0x300, 0x308), so a new main model
        // re-reads inWorking and isTraditionalForwarding and rebuilds the checked listener.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration in executeBindings, and each slot
        // owns one dirty bit: slot N sets bit 1<<N, from 0x1 for isIgnoreFilterWords up to 0x40
        // for filterTextError. An unknown slot returns false and nothing is marked.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelSettingsIsIgnoreFilterWords((ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeViewModelInWorking((ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeViewModelSettingsFilterText((ObservableField<String>) object, fieldId);
            case 3 :
                return onChangeViewModelIsTraditionalForwarding((ObservableBoolean) object, fieldId);
            case 4 :
                return onChangeViewModelSettingsFilterWords((ObservableArrayList<String>) object, fieldId);
            case 5 :
                return onChangeViewModelSettingsFilterFunctionEnabled((ObservableBoolean) object, fieldId);
            case 6 :
                return onChangeViewModelSettingsFilterTextError((ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelSettingsIsIgnoreFilterWords(ObservableBoolean ViewModelSettingsIsIgnoreFilterWords, int fieldId) {
        // Only fieldId 0 marks the view dirty and returns true. Any other property id returns
        // false and leaves the binding unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelInWorking(ObservableBoolean ViewModelInWorking, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterText(ObservableField<String> ViewModelSettingsFilterText, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsTraditionalForwarding(ObservableBoolean ViewModelIsTraditionalForwarding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterWords(ObservableArrayList<String> ViewModelSettingsFilterWords, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterFunctionEnabled(ObservableBoolean ViewModelSettingsFilterFunctionEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSettingsFilterTextError(ObservableField<String> ViewModelSettingsFilterTextError, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock, so a change that arrives during this
        // pass sets fresh bits and triggers another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // The models are read once into locals, so a setter running during this pass cannot swap
        // them halfway through.
        AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
        MainActivityViewModel viewModel = mViewModel;
        boolean viewModelSettingsIsIgnoreFilterWordsGetValue = false;
        String ignoreFilterWordsText = null;
        String viewModelSettingsFilterTextGetValue = null;
        OnTextChangedImpl viewModelSettingsOnTextChanged = null;
        int viewModelSettingsFilterWordsEmptyViewVisibleGone = 0;
        boolean viewModelSettingsFilterFunctionEnabledGetValue = false;
        int viewModelSettingsFilterFunctionEnabledViewVisibleGone = 0;
        String viewModelSettingsFilterTextErrorGetValue = null;
        int viewModelSettingsFilterTextErrorViewVisibleGone = 0;
        int viewModelInWorkingTextColor = 0;
        boolean inWorking = false;
        CompoundButton.OnCheckedChangeListener viewModelOnTraditionalForwardingChecked = null;
        boolean isTraditionalForwardingGetValue = false;

        // 0x2f5 combines every settings-side bit (0x1, 0x4, 0x10, 0x20, 0x40, 0x80, 0x200). For
        // example, a change only to filterText sets 0x4: it passes this test and the 0x284 test
        // but fails 0x281, 0x290, 0x2a0 and 0x2c0, so only etFilterWord's text is rebound.
        if ((dirtyFlags & 0x2f5L) != 0) {
            if ((dirtyFlags & 0x281L) != 0) {
                ObservableBoolean viewModelSettingsIsIgnoreFilterWords = null;
                if (viewModelSettings != null) {
                    // read viewModelSettings.isIgnoreFilterWords
                    viewModelSettingsIsIgnoreFilterWords = viewModelSettings.isIgnoreFilterWords();
                }
                // Moves slot 0's listener to the current observable, or drops it when the value is
                // null. Without this, a swapped settings model's toggle would not trigger rebinds.
                updateRegistration(0, viewModelSettingsIsIgnoreFilterWords);

                if (viewModelSettingsIsIgnoreFilterWords != null) {
                    viewModelSettingsIsIgnoreFilterWordsGetValue = viewModelSettingsIsIgnoreFilterWords.get();
                }
                if(viewModelSettingsIsIgnoreFilterWordsGetValue) {
                        // These high bits mark, in the local copy only, which branch of the value
                        // was taken. mDirtyFlags itself is not changed here.
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }

                // read viewModelSettings.isIgnoreFilterWords.getValue() ? @string/ignore_messages_with_selected_words : @string/forward_messages_with_selected_words_only
                ignoreFilterWordsText = mboundView7.getResources().getString(viewModelSettingsIsIgnoreFilterWordsGetValue ? R.string.ignore_messages_with_selected_words : R.string.forward_messages_with_selected_words_only);
            }
            if ((dirtyFlags & 0x284L) != 0) {
                ObservableField<String> viewModelSettingsFilterText = null;
                if (viewModelSettings != null) {
                    // read viewModelSettings.filterText
                    viewModelSettingsFilterText = viewModelSettings.getFilterText();
                }
                updateRegistration(2, viewModelSettingsFilterText);

                if (viewModelSettingsFilterText != null) {
                    viewModelSettingsFilterTextGetValue = viewModelSettingsFilterText.get();
                }
            }
            // With no settings model this stays null. setTextWatcher then attaches no
            // on-text-changed handler to etFilterWord, and the watcher's own setValue also returns
            // null for a null model.
            if ((dirtyFlags & 0x280L) != 0 && viewModelSettings != null) {
                // read viewModelSettings::onTextChanged
                viewModelSettingsOnTextChanged = (((filterTextWatcher == null) ? (filterTextWatcher = new OnTextChangedImpl()) : filterTextWatcher).setValue(viewModelSettings));
            }
            if ((dirtyFlags & 0x290L) != 0) {
                ObservableArrayList<String> viewModelSettingsFilterWords = null;
                if (viewModelSettings != null) {
                    // read viewModelSettings.filterWords
                    viewModelSettingsFilterWords = viewModelSettings.getFilterWords();
                }
                updateRegistration(4, viewModelSettingsFilterWords);

                boolean viewModelSettingsFilterWordsEmpty = false;
                // A null list leaves the empty flag false, so the words container stays VISIBLE
                // when the settings model or its list is missing. It becomes GONE only for a list
                // that exists and is empty.
                if (viewModelSettingsFilterWords != null) {
                    viewModelSettingsFilterWordsEmpty = viewModelSettingsFilterWords.isEmpty();
                }
                if(viewModelSettingsFilterWordsEmpty) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }

                // read viewModelSettings.filterWords.isEmpty() ? View.GONE : View.VISIBLE
                viewModelSettingsFilterWordsEmptyViewVisibleGone = ((viewModelSettingsFilterWordsEmpty) ? (View.GONE) : (View.VISIBLE));
            }
            if ((dirtyFlags & 0x2a0L) != 0) {
                ObservableBoolean viewModelSettingsFilterFunctionEnabled = null;
                if (viewModelSettings != null) {
                    // read viewModelSettings.filterFunctionEnabled
                    viewModelSettingsFilterFunctionEnabled = viewModelSettings.getFilterFunctionEnabled();
                }
                updateRegistration(5, viewModelSettingsFilterFunctionEnabled);

                if (viewModelSettingsFilterFunctionEnabled != null) {
                    viewModelSettingsFilterFunctionEnabledGetValue = viewModelSettingsFilterFunctionEnabled.get();
                }
                if(viewModelSettingsFilterFunctionEnabledGetValue) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }

                // read viewModelSettings.filterFunctionEnabled.getValue() ? View.VISIBLE : View.GONE
                viewModelSettingsFilterFunctionEnabledViewVisibleGone = ((viewModelSettingsFilterFunctionEnabledGetValue) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x2c0L) != 0) {
                ObservableField<String> viewModelSettingsFilterTextError = null;
                if (viewModelSettings != null) {
                    // read viewModelSettings.filterTextError
                    viewModelSettingsFilterTextError = viewModelSettings.getFilterTextError();
                }
                updateRegistration(6, viewModelSettingsFilterTextError);

                if (viewModelSettingsFilterTextError != null) {
                    viewModelSettingsFilterTextErrorGetValue = viewModelSettingsFilterTextError.get();
                }
                // TextUtils.isEmpty treats both null and "" as empty. For example, an error of ""
                // gives GONE, and any non-empty message shows mboundView10 with that text.
                boolean viewModelSettingsFilterTextErrorEmpty = TextUtils.isEmpty(viewModelSettingsFilterTextErrorGetValue);
                if(viewModelSettingsFilterTextErrorEmpty) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }

                // read !TextUtils.isEmpty(viewModelSettings.filterTextError.getValue()) ? View.VISIBLE : View.GONE
                viewModelSettingsFilterTextErrorViewVisibleGone = ((viewModelSettingsFilterTextErrorEmpty) ? (View.GONE) : (View.VISIBLE));
            }
        }
        // 0x30a combines the main-model bits: 0x2 inWorking, 0x8 isTraditionalForwarding, 0x100
        // the model itself and 0x200 the full rebind.
        if ((dirtyFlags & 0x30aL) != 0) {
            if ((dirtyFlags & 0x302L) != 0) {
                ObservableBoolean viewModelInWorking = null;
                if (viewModel != null) {
                    // read viewModel.inWorking
                    viewModelInWorking = viewModel.getInWorking();
                }
                updateRegistration(1, viewModelInWorking);

                boolean viewModelInWorkingGetValue = false;
                if (viewModelInWorking != null) {
                    viewModelInWorkingGetValue = viewModelInWorking.get();
                }
                if(viewModelInWorkingGetValue) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }

                // read viewModel.inWorking.getValue() ? @android:color/darker_gray : @android:color/holo_red_light
                viewModelInWorkingTextColor = ((viewModelInWorkingGetValue) ? (getColorFromResource(mboundView2, android.R.color.darker_gray)) : (getColorFromResource(mboundView2, android.R.color.holo_red_light)));
                // read !viewModel.inWorking.getValue()
                inWorking = !viewModelInWorkingGetValue;
            }
            if ((dirtyFlags & 0x300L) != 0 && viewModel != null) {
                // read viewModel::onTraditionalForwardingChecked
                viewModelOnTraditionalForwardingChecked = (((traditionalForwardingListener == null) ? (traditionalForwardingListener = new OnCheckedChangeListenerImpl()) : traditionalForwardingListener).setValue(viewModel));
            }
            if ((dirtyFlags & 0x308L) != 0) {
                ObservableBoolean viewModelIsTraditionalForwarding = null;
                if (viewModel != null) {
                    // read viewModel.isTraditionalForwarding
                    viewModelIsTraditionalForwarding = viewModel.isTraditionalForwarding();
                }
                updateRegistration(3, viewModelIsTraditionalForwarding);

                if (viewModelIsTraditionalForwarding != null) {
                    isTraditionalForwardingGetValue = viewModelIsTraditionalForwarding.get();
                }
            }
        }

        // 0x302 runs on an inWorking change, a new main model or a full rebind. All ten views
        // share the one enabled value computed above.
        if ((dirtyFlags & 0x302L) != 0) {
            this.cbAutoRun.setEnabled(inWorking);
            this.cbCopyPastMessages.setEnabled(inWorking);
            this.cbFilters.setEnabled(inWorking);
            this.containerFiltersWords.setEnabled(inWorking);
            this.etFilterWord.setEnabled(inWorking);
            this.mboundView13.setEnabled(inWorking);
            this.mboundView2.setTextColor(viewModelInWorkingTextColor);
            this.mboundView6.setEnabled(inWorking);
            this.mboundView7.setEnabled(inWorking);
            this.mboundView9.setEnabled(inWorking);
        }
        if ((dirtyFlags & 0x308L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.cbCopyPastMessages, isTraditionalForwardingGetValue);
        }
        if ((dirtyFlags & 0x300L) != 0) {
            // Attaches the model's checked listener together with the inverse listener through one
            // adapter call. The write-back to isTraditionalForwarding is kept even when the model
            // listener is null.
            CompoundButtonBindingAdapter.setListeners(this.cbCopyPastMessages, viewModelOnTraditionalForwardingChecked, cbCopyPastMessagescbTraditionalForwardingAttrChanged);
        }
        if ((dirtyFlags & 0x2a0L) != 0) {
            CompoundButtonBindingAdapter.setChecked(this.cbFilters, viewModelSettingsFilterFunctionEnabledGetValue);
            this.mboundView5.setVisibility(viewModelSettingsFilterFunctionEnabledViewVisibleGone);
        }
        // These fixed callbacks are attached only on the full rebind. They read mViewModelSettings
        // each time they fire, so later model swaps need no reattachment.
        if ((dirtyFlags & 0x200L) != 0) {
            CompoundButtonBindingAdapter.setListeners(this.cbFilters, mCallback5, (InverseBindingListener)null);
            this.mboundView13.setOnClickListener(mCallback8);
            CompoundButtonBindingAdapter.setListeners(this.mboundView7, mCallback6, (InverseBindingListener)null);
            this.mboundView9.setOnClickListener(mCallback7);
        }
        if ((dirtyFlags & 0x284L) != 0) {
            // TextViewBindingAdapter.setText skips the call when the text is unchanged, so
            // rebinding etFilterWord while the user types does not reset the cursor.
            TextViewBindingAdapter.setText(this.etFilterWord, viewModelSettingsFilterTextGetValue);
        }
        if ((dirtyFlags & 0x280L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.etFilterWord, (TextViewBindingAdapter.BeforeTextChanged)null, viewModelSettingsOnTextChanged, (TextViewBindingAdapter.AfterTextChanged)null, (InverseBindingListener)null);
        }
        if ((dirtyFlags & 0x2c0L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView10, viewModelSettingsFilterTextErrorGetValue);
            this.mboundView10.setVisibility(viewModelSettingsFilterTextErrorViewVisibleGone);
        }
        if ((dirtyFlags & 0x290L) != 0) {
            this.mboundView11.setVisibility(viewModelSettingsFilterWordsEmptyViewVisibleGone);
        }
        if ((dirtyFlags & 0x281L) != 0) {
            // The switch's checked state and its label both follow isIgnoreFilterWords from the
            // same pass, so they cannot disagree.
            CompoundButtonBindingAdapter.setChecked(this.mboundView7, viewModelSettingsIsIgnoreFilterWordsGetValue);
            TextViewBindingAdapter.setText(this.mboundView7, ignoreFilterWordsText);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        AdditionalSettingsViewModel onClickListener = mViewModelSettings;
        // The settings model is read once at event time, so a click while no settings model is set
        // does nothing. sourceId 4 comes from mboundView13 and 3 from mboundView9.
        boolean onClickListenerJavaLangObjectNull = false;

        onClickListenerJavaLangObjectNull = (onClickListener) != (null);
        if (onClickListenerJavaLangObjectNull) {
            switch(sourceId) {
                case 4: {
                    // read onClickListener::clearFilterClick
                    onClickListener.clearFilterClick();
                    break;
                }
                case 3: {
                    // read onClickListener::addFilterClick
                    onClickListener.addFilterClick();
                    break;
                }
            }
        }
    }
    /**
     * sourceId 1 comes from cbFilters and sourceId 2 from the mboundView7 switch. Both pass the
     * new checked state to the settings model and are ignored if that model is null when the event
     * fires.
     */
    public final void _internalCallbackOnCheckedChanged(int sourceId , CompoundButton callbackArg_0, boolean callbackArg_1) {
        // localize variables for thread safety
        AdditionalSettingsViewModel viewModelSettings = mViewModelSettings;
        boolean viewModelSettingsJavaLangObjectNull = false;

        switch(sourceId) {
            case 1: {
                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {
                    // read viewModelSettings::onFilterEnabledCheckedChanged
                    viewModelSettings.onFilterEnabledCheckedChanged(callbackArg_1);
                }
                break;
            }
            case 2: {
                viewModelSettingsJavaLangObjectNull = (viewModelSettings) != (null);
                if (viewModelSettingsJavaLangObjectNull) {
                    // read viewModelSettings::onIgnoreFilterWordsCheckedChanged
                    viewModelSettings.onIgnoreFilterWordsCheckedChanged(callbackArg_1);
                }
            }
        }
    }
    // Listener Stub Implementations
    public static class OnTextChangedImpl implements TextViewBindingAdapter.OnTextChanged{
        private AdditionalSettingsViewModel value;
        /**
         * Returns null for a null model, so the caller attaches no handler. Otherwise it returns
         * this same reusable instance, now forwarding to the given model.
         */
        public OnTextChangedImpl setValue(AdditionalSettingsViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Calls the model stored by the last setValue. The binding attaches this watcher only
            // while that model was non-null.
            this.value.onTextChanged(s, start, before, count);
        }
    }
    public static class OnCheckedChangeListenerImpl implements CompoundButton.OnCheckedChangeListener{
        private MainActivityViewModel value;
        /**
         * Same pattern as the text watcher: a null model gives null, so no listener is attached,
         * and otherwise the shared instance is repointed and returned.
         */
        public OnCheckedChangeListenerImpl setValue(MainActivityViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
            // Passes both the button and its new state to the main model's
            // onTraditionalForwardingChecked.
            this.value.onTraditionalForwardingChecked(arg0, arg1);
        }
    }
}
