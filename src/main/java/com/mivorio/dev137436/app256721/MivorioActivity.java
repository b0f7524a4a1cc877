/*
 * Gives station screens a fixed startup order. onCreate lets the subclass set its content,
 * installs R.id.toolbar as the action bar with Up shown according to isParentReachable, and posts
 * onDelayedAdLoad for later. onPostCreate then passes the toolbar's background color to
 * onToolbarSwatchReady.
 */
package com.mivorio.dev137436.app256721;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the station screens: sets up the toolbar and calls the screen's hooks. */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a parent screen named by the activity exists in the app. */
    public static class ParentChecker {
        /**
         * Returns true at the first name Class.forName can load. For {"a.Missing", "a.Home"} it
         * skips the first and succeeds on the second. An empty array gives false.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next one
                }
            }
            return false;
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void onToolbarSwatchReady(int color, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, before findViewById looks for the toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // getSupportActionBar refers to the toolbar only after setSupportActionBar has run.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posting to the decor view runs onDelayedAdLoad later on the main thread, after onCreate
        // has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    // The screen's own onCreate has built its views by now (onToolbarSwatchReady paints them).
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A background that is not a ColorDrawable gives -1 as the color, and the text color
            // is always -1 here.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleRes) {
        // Relies on the support action bar that onCreate set up from the toolbar.
        getSupportActionBar().setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    public void onDelayedAdLoad() {
    }
}
