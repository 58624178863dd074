/*
 * A shared base for the app's screens that locks them to portrait and wires up a toolbar found in
 * the layout. The toolbar is wired when a subclass calls setContentView, which also routes the
 * activity title into a custom title view if one exists. The toolbar's up button is mapped to
 * onBackPressed. A subclass can turn on exit-on-double-back, which holds the first back press and
 * shows a toast; the activity only leaves on a second press within two seconds.
 */
package com.pelnolix.activitys;

import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnolix.R;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set only when the toolbar contains a toolbar_title view; onTitleChanged writes every title
     * change into it.
     */
    protected TextView titleView;
    /**
     * Null until setContentView finds a view with id toolbar; tintToolbarIcons needs it to be
     * non-null.
     */
    protected Toolbar toolbar;
    private boolean exitOnDoubleBack = false;
    /**
     * Starts at 0, so the first press always shows the toast, because any current clock time is
     * far more than 2000 ms past it.
     */
    private long lastBackTime;

    public void setExitOnDoubleBack(boolean exitOnDoubleBack) {
        this.exitOnDoubleBack = exitOnDoubleBack;
    }

    /**
     * Multiplies the tint into every ImageButton drawable directly under the toolbar, such as the
     * navigation icon; other child views are left alone.
     */
    public void tintToolbarIcons(int tintColor) {
        for (int i = 0; i<toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof ImageButton) {
                ((ImageButton)toolbar.getChildAt(i)).getDrawable().setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (exitOnDoubleBack) {
            // Require a second back press within two seconds to leave
            long now = System.currentTimeMillis();
            // Example: a press at 10,000 ms stores that time and shows the toast, and a press at
            // 11,500 ms is 1,500 ms later, so it exits. A press at 12,500 ms would show the toast
            // again.
            if (System.currentTimeMillis() - lastBackTime > 2000) {
                Toast.makeText(this, getString(R.string.click_more_to_exit), Toast.LENGTH_SHORT).show();
                lastBackTime = now;
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow acts like the back key, so a subclass's onBackPressed
            // handling also applies to it.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // The layout must be inflated before the toolbar lookup below can find anything.
        super.setContentView(layoutResId);

        View mToolbarView = findViewById(R.id.toolbar);
        if (mToolbarView != null) {
            toolbar = (Toolbar) mToolbarView;
            setSupportActionBar(toolbar);
            titleView = (TextView) mToolbarView.findViewById(R.id.toolbar_title);
            if (titleView != null) {
                // The built-in title is hidden so the title is not drawn twice, and the current
                // title is pushed into the custom view once, because onTitleChanged may already
                // have run while titleView was null.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                onTitleChanged(getTitle(), getTitleColor());
            }
        }
    }
}
