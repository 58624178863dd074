/*
 * Tab indicator that inflates tab_widget, sets its icon and title, and adds it as a child of this
 * frame.
 */
package com.pelnolix.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;

public class CustomTabViewExt extends FrameLayout {
    private LayoutInflater inflater;

    public CustomTabViewExt(Context context) {
        super(context);
        this.inflater = LayoutInflater.from(context);
    }

    public CustomTabViewExt(Context context, String title, int drawableId) {
        this(context);

        // Inflated with no parent, so the root's XML layout params are dropped and addView applies
        // FrameLayout defaults.
        View view = this.inflater.inflate(R.layout.tab_widget, null);
        ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(drawableId);
        ((TextView) view.findViewById(R.id.tab_text)).setText(title);
        addView(view);
    }
}
