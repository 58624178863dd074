// Stand-in for the data binding runtime (only its annotations and interfaces are served): sets an
// activity's layout and returns the generated binding for it.
package android.databinding;

import android.app.Activity;
import android.view.ViewGroup;

public class DataBindingUtil {

    private static final DataBinderMapper sMapper = new DataBinderMapper();

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup contentView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Binds only the last child, with no component; the library also handles layouts with
        // several roots.
        return (T) sMapper.getDataBinder(null, contentView.getChildAt(contentView.getChildCount() - 1), layoutId);
    }
}
