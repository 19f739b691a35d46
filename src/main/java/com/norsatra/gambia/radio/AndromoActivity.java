/*
 * Template base for the station screens. onCreate asks the subclass for its layout through
 * setContentView(), then shows or hides the action bar and its Up arrow from the subclass's
 * answers. onPostCreate reports default toolbar colours and posts onDelayedAdLoad to run after the
 * first layout pass. Up walks the subclass's candidate parent class names through
 * ParentReachability and opens the first one that resolves to an activity, dropping the screens
 * above it.
 */
package com.norsatra.gambia.radio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every station screen: its onCreate calls the setContentView() hook and sets up the toolbar
 * (the theme's action bar); Up goes to the first parent class named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called after the subclass's onCreate with the controls' background and text colours; -1 takes the theme's. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses put their layout in place here, before the action bar is adjusted.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            // The Up arrow follows isParentReachable even when the bar itself has just been
            // hidden.
            bar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both colours are -1, so subclasses keep the theme's colours unless they override the
        // hook.
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view delays the ad load until the view has been laid out. The
        // isFinishing check skips it for a screen that is already closing.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Loads the banner ad once the screen is up; subclasses load theirs after calling this. */
    public void onDelayedAdLoad() {
    }

    /**
     * This default always accepts; subclasses that add menu items override it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This is null when no listed name loads as an Activity, and then the base class
            // handles home as usual.
            Class<?> parent = ParentReachability.findParent(getParentClassNamesArray());
            if (parent != null) {
                // CLEAR_TOP reuses the parent if it is already on the back stack and drops the
                // screens above it; finish() removes this screen as well.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Whether the parent activity of a screen can be reached on this device with Up navigation. */
    public static class ParentReachability {
        /**
         * The activity must be an AndromoActivity for the cast to succeed; theme is ignored.
         */
        public boolean isReachable(Activity activity, String theme) {
            return findParent(((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }

        /**
         * The first name that loads and is an Activity subclass wins, and a name that loads but is
         * not an activity is skipped like a missing one. An empty array gives null. Example:
         * {"x.Missing", "com.norsatra.gambia.radio.MainActivity"} returns MainActivity.
         */
        static Class<?> findParent(String[] classNames) {
            for (String name : classNames) {
                try {
                    Class<?> c = Class.forName(name);
                    if (Activity.class.isAssignableFrom(c)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next
                }
            }
            return null;
        }
    }
}
