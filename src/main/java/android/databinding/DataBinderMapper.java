/*
 * Resolves a layout id to its binding by plain comparison: the activity_mdf_tel id inflates a
 * ModifyTelActivityBinding over the given view with the given component, and every other id yields
 * null.
 */
package android.databinding;

import android.view.View;

import com.pelnolix.R;
import com.pelnolix.databinding.ModifyTelActivityBinding;

/**
 * Maps a data-bound layout to its binding class. The data binding build generates this class into
 * the app; it is absent from the tree, and activity_mdf_tel is the app's only bound layout.
 */
class DataBinderMapper {

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_mdf_tel) {
            return ModifyTelActivityBinding.inflate(view, bindingComponent);
        }
        return null;
    }
}
