/*
 * Connects the modify-telephone layout to a ModifyTelForm view model and a ModifyTelHandler
 * presenter. The setters, and onFieldChange when the observed view model reports a field, record
 * changes as bits in dirtyFlags under a lock on this object. requestRebind then leads to
 * executeBindings, which takes and clears those bits and updates only the views they touch. The
 * send button shows the view model's button text, and the two edit texts mirror telephone and code
 * in both directions. Clicks pass through generated OnClickListener objects to
 * _internalCallbackOnClick, which calls the presenter.
 */
package com.pelnolix.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pelnolix.R;
import com.pelnolix.activitys.user.ModifyTelActivity;

public class ModifyTelActivityBinding extends ViewDataBinding implements com.pelnolix.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids found without a binding tag to slots in the bindings array; the static block
     * below puts R.id.et_phone at slot 5.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final Button sendButton;
    public final Button confirmButton;
    public final EditText phoneEdit;
    public final EditText codeEdit;
    public final EditText extraEdit;
    private final LinearLayout rootLayout;
    private ModifyTelActivity.ModifyTelHandler presenter;
    private ModifyTelActivity.ModifyTelForm viewModel;
    /**
     * This is the text watcher target for codeEdit. It copies the edit's text into the view
     * model's code and does nothing while no view model is set.
     */
    private android.databinding.InverseBindingListener codeChangedListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            String contents = android.databinding.adapters.TextViewBindingAdapter.getTextString(codeEdit);
            ModifyTelActivity.ModifyTelForm viewModelJavaLangObject = viewModel;
            boolean viewModelJavaLangObjectJavaLangObjectNotNull = (viewModelJavaLangObject) != (null);
            if (viewModelJavaLangObjectJavaLangObjectNotNull) {
                viewModelJavaLangObject.setCode(contents);
            }
        }
    };
    /**
     * Performs the same write-back for phoneEdit, into the view model's telephone.
     */
    private android.databinding.InverseBindingListener phoneChangedListener = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            String contents = android.databinding.adapters.TextViewBindingAdapter.getTextString(phoneEdit);
            ModifyTelActivity.ModifyTelForm viewModelJavaLangObject = viewModel;
            boolean viewModelJavaLangObjectJavaLangObjectNotNull = (viewModelJavaLangObject) != (null);
            if (viewModelJavaLangObjectJavaLangObjectNotNull) {
                viewModelJavaLangObject.setTelephone(contents);
            }
        }
    };
    private final View.OnClickListener confirmClickListener;
    private final View.OnClickListener sendClickListener;
    /**
     * Starts as all bits set. invalidateAll() at the end of the constructor replaces this with 0x20 for the
     * initial full bind.
     */
    private long dirtyFlags = -1;

    public ModifyTelActivityBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 is the number of observed local fields, and only slot 0, the view model, is used.
        super(bindingComponent, root, 1);
        final Object[] bindings = ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.sendButton = (Button) bindings[3];
        this.sendButton.setTag(null);
        this.confirmButton = (Button) bindings[4];
        this.confirmButton.setTag(null);
        this.codeEdit = (EditText) bindings[2];
        this.codeEdit.setTag(null);
        this.phoneEdit = (EditText) bindings[1];
        this.phoneEdit.setTag(null);
        // extraEdit gets no setTag(null) because it is found by its id through sViewsWithIds
        // rather than by a binding tag.
        this.extraEdit = (EditText) bindings[5];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // These source ids must match the cases in _internalCallbackOnClick(int, View): 1 is send, 2 is confirm.
        this.confirmClickListener = new com.pelnolix.generated.callback.OnClickListener(this, 2);
        this.sendClickListener = new com.pelnolix.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    public static ModifyTelActivityBinding inflate(View inflated, android.databinding.DataBindingComponent bindingComponent) {
        // Only a root carrying this layout's tag is accepted; any other view throws
        // RuntimeException.
        if (!"layout/activity_mdf_tel_0".equals(inflated.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + inflated.getTag());
        }
        return new ModifyTelActivityBinding(bindingComponent, inflated);
    }

    /**
     * Maps the view model's field ids to dirty bits: 0 to 0x1, which every view-model mask
     * includes; 1 to 0x10 for the button text; 2 to 0x4 for the telephone; 4 to 0x8 for the code.
     * Any other id returns false and causes no rebind.
     */
    private boolean onViewModelFieldChange(ModifyTelActivity.ModifyTelForm ModifyTelFormJavaLangObject, int fieldId) {
        switch (fieldId) {
            case 1: {
                synchronized (this) {
                    dirtyFlags |= 0x10L;
                }
                return true;
            }
            case 2: {
                synchronized (this) {
                    dirtyFlags |= 0x4L;
                }
                return true;
            }
            case 4: {
                synchronized (this) {
                    dirtyFlags |= 0x8L;
                }
                return true;
            }
            case 0: {
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            // A click that arrives before setPresenter has supplied a presenter is ignored,
            // because the presenter is checked for null.
            case 1: {
                // localize variables for thread safety
                // presenter
                ModifyTelActivity.ModifyTelHandler presenter = ModifyTelActivityBinding.this.presenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {


                    presenter.onRequestCode();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // presenter
                ModifyTelActivity.ModifyTelHandler presenter = ModifyTelActivityBinding.this.presenter;
                // presenter != null
                boolean presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {


                    presenter.onSubmit();
                }
                break;
            }
        }
    }

    /**
     * This sets bit 0x2 only. No view reads the presenter, so executeBindings updates nothing for
     * it, and each click picks up the current presenter when it happens.
     */
    public void setPresenter(ModifyTelActivity.ModifyTelHandler Presenter) {
        this.presenter = Presenter;
        synchronized (this) {
            dirtyFlags |= 0x2L;
        }
        // presenter property id
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    public void setViewModel(ModifyTelActivity.ModifyTelForm ViewModel) {
        // The new model is registered as local field 0 before it is stored, so its property
        // changes reach onFieldChange. A null model clears the registration, and the next bind
        // passes null text to all three views.
        updateRegistration(0, ViewModel);
        this.viewModel = ViewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // view model property id
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field 0, the view model, is observed; any other id returns false.
        switch (localFieldId) {
            case 0:
                return onViewModelFieldChange((ModifyTelActivity.ModifyTelForm) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives during this
        // pass sets bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // localize variables for thread safety
        // presenter
        ModifyTelActivity.ModifyTelHandler presenter = this.presenter;
        // viewModel
        ModifyTelActivity.ModifyTelForm viewModel = this.viewModel;
        // viewModel.button
        String viewModelButton = null;
        // viewModel.code
        String viewModelCode = null;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = (viewModel) != (null);
        // viewModel.telephone
        String viewModelTelephone = null;

        // 0x3d is every bit except the presenter's 0x2, so a presenter-only change reads no view
        // model value. For example, a telephone change sets 0x4: it passes this test and the 0x25
        // test but not 0x31 or 0x29, so only phoneEdit is updated.
        if ((dirtyFlags & 0x3dL) != 0) {


            if (((dirtyFlags & 0x31L) != 0)) {

                    if (viewModelJavaLangObjectNull) {
                        viewModelButton = viewModel.getButtonText();
                    }
            }
            if (((dirtyFlags & 0x29L) != 0)) {

                    if (viewModelJavaLangObjectNull) {
                        viewModelCode = viewModel.getCode();
                    }
            }
            if (((dirtyFlags & 0x25L) != 0)) {

                    if (viewModelJavaLangObjectNull) {
                        viewModelTelephone = viewModel.getTelephone();
                    }
            }
        }
        if ((dirtyFlags & 0x31L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.sendButton, viewModelButton);
        }
        // 0x20 is set only by invalidateAll(), so click and text-change listeners are attached once, in the
        // first pass.
        if ((dirtyFlags & 0x20L) != 0) {

            this.sendButton.setOnClickListener(sendClickListener);
            this.confirmButton.setOnClickListener(confirmClickListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.codeEdit, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, codeChangedListener);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.phoneEdit, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged) null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged) null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged) null, phoneChangedListener);
        }
        if ((dirtyFlags & 0x29L) != 0) {

            // TextViewBindingAdapter.setText skips a view whose text already matches, so a value
            // written back by the text watcher doesn't set off a loop of updates.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.codeEdit, viewModelCode);
        }
        if ((dirtyFlags & 0x25L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.phoneEdit, viewModelTelephone);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true from construction until the first executeBindings, and again whenever a
            // setter or field change has set a bit.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x20L;
        }
        super.requestRebind();
    }

    static {
        // extraEdit is looked up by this id and stored at slot 5 of the bindings array.
        sViewsWithIds.put(R.id.et_phone, 5);
    }
}
