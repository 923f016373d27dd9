package com.fentera.ringtonesmobilelegendnew;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, shows its title in the action bar, offers
 * Up to the parent screen when that parent is reachable, and hands the toolbar colour and the
 * delayed ad load to the screen once it is created.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent, named by getParentClassNamesArray, can be opened. */
    public static class ParentChecker {

        /** The theme name is that of the screens' shared look; the parent is looked up in the app. */
        public boolean isReachable(AndromoActivity activity, String themeName) {
            // The theme name plays no part; a parent counts as reachable exactly when
            // getParentIntent finds one installed.
            return activity.getParentIntent() != null;
        }
    }

    protected abstract boolean isDetailActivity();

    /**
     * Read only when the toolbar is enabled, to decide whether the Up arrow shows.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Called with the toolbar's swatch colour (-1 for none) and a text colour (-1 for the theme's). */
    protected abstract void onToolbarSwatchReady(int swatchColor, int primaryColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();

        // A theme without an action bar skips both the Up arrow and hiding.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue colorPrimary = new TypedValue();

        // With no colorPrimary in the theme the swatch is -1; the text colour passed is always -1.
        onToolbarSwatchReady(getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true)
                ? colorPrimary.data : -1, -1);
        // Posted so the ad load runs on a later pass of the main thread, after creation; a screen
        // already finishing skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Returns an intent for the first parent screen that this app has, or null. */
    Intent getParentIntent() {
        // Names are tried in order and the first one this package resolves wins; a null array or
        // no match gives null.
        String[] parentClassNames = getParentClassNamesArray();

        if (parentClassNames != null) {
            for (String className : parentClassNames) {
                Intent intent = new Intent().setClassName(this, className);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = getParentIntent();

        if (item.getItemId() == android.R.id.home && parent != null) {
            // CLEAR_TOP reuses the parent if it is already in the task, closing the screens above
            // it instead of stacking a copy.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
