/*
 * Base class that the app's screens extend. onCreate calls the subclass's setContentView hook,
 * installs the toolbar and may enable Up. onPostCreate then works out the theme's colours, tints
 * the status bar if the subclass asks, and passes both colours to onToolbarSwatchReady.
 * ParentChecker and the Up handler share findParentClass, so the arrow both shows and works only
 * when a name from getParentClassNamesArray resolves to a class. Every choice is left to the
 * subclass through the abstract methods.
 */
package com.valtavio.SuzeOrmanFreeApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content through the setContentView()
 * hook, makes the layout's toolbar (R.id.toolbar) the action bar when isToolbarEnabled(), and
 * shows Up on a detail screen whose parent is reachable; Up returns to the first parent named in
 * getParentClassNamesArray(). Once the screen is created, onToolbarSwatchReady receives the
 * theme's primary colour and the toolbar's title colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: a class named in the screen's
     * getParentClassNamesArray() (relative to the package) can be loaded.
     */
    public static class ParentChecker {

        /**
         * True when activity is an AndromoActivity with a loadable parent class. The check is
         * the same for every navigation variant.
         */
        public boolean isReachable(Activity activity, String variant) {
            // Any other Activity gives false, since only this base class has a list of parent
            // names.
            return activity instanceof AndromoActivity
                    && findParentClass((AndromoActivity) activity) != null;
        }

        /** The first loadable class among the activity's parent class names, or null. */
        static Class<?> findParentClass(AndromoActivity activity) {
            // Names are relative to the package: with package a.b, the name Home becomes a.b.Home.
            String prefix = activity.getPackageName() + ".";
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    // initialize is false, so the class is only looked up and its static
                    // initializers don't run. The first name that loads wins, so the array's order
                    // sets the priority.
                    return Class.forName(prefix + className, false, activity.getClassLoader());
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
            // Also reached for an empty array; callers take null to mean there is no parent.
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, or the toolbar would not be found and no action bar would
        // be set from it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar sets no action bar here; getSupportActionBar may then
            // give null, which the next check allows.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            // Up is shown only when all three checks pass. Without a parent the arrow would lead
            // nowhere, because onOptionsItemSelected falls through when findParentClass gives
            // null.
            if (actionBar != null && isDetailActivity() && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the swatch reaches views it inflated there.
     * The title colour is the text colour of the theme's toolbar_theme overlay; NO_COLOR stands for
     * a colour the theme does not set.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int color = AppInfo.getThemeColor(this);
        int titleColor = ThemeUtils.NO_COLOR;
        // A result of 0 is taken as no overlay, leaving titleColor at NO_COLOR.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            titleColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
        }
        // setStatusBarColor exists only from API 21, so older devices skip the tint, and NO_COLOR
        // is never written to the window.
        if (getHandleCustomWindowColor() && color != ThemeUtils.NO_COLOR
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
        // Called even when both colours are NO_COLOR, so subclasses must handle that value.
        onToolbarSwatchReady(color, titleColor);
    }

    /** Up (the toolbar's arrow) on a detail screen returns to its parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only on a detail screen; on other screens Up goes to the superclass's handling.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            Class<?> parentClass = ParentChecker.findParentClass(this);
            if (parentClass != null) {
                Intent upIntent = new Intent(this, parentClass);
                // Back to the parent already on the stack, as it was left.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                // finish removes this screen even when no parent was on the stack and a new one
                // was started.
                finish();
                return true;
            }
        }
        // Also reached when no parent class loads, so Up then gets the framework's default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes a subclass's onCreateOptionsMenu after it inflated its items into menu;
     * displayMenu tells whether the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean displayMenu) {
        // The menu is shown only when the superclass agrees and displayMenu is true; inflater is
        // not used here.
        return super.onCreateOptionsMenu(menu) && displayMenu;
    }

    /** Shows the string stringRes as the screen's title, in the toolbar when there is one. */
    protected void setToolbarTitle(int stringRes) {
        // Both titles are set, so the title shows whether or not the screen has an action bar.
        setTitle(stringRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
    }

    /**
     * Called when an ad can be loaded later than onCreate. The screens load their ads through
     * ActivityLifecycleHelper, the ad network stand-in, which needs nothing from the base.
     */
    public void onDelayedAdLoad() {
        // Stand-in ad network: the base has no ad of its own to load.
    }

    /** Sets the screen's content view; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True when the screen's parent can be reached (see ParentChecker). */
    protected abstract boolean isParentReachable();

    /** True for a detail screen, which shows Up to its parent. */
    protected abstract boolean isDetailActivity();

    /** True when the theme's primary colour also colours the status bar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Class names, relative to the package, of the screens this one returns to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Receives the toolbar's colour and its title colour; -1 stands for a colour the theme does
     * not set.
     */
    protected abstract void onToolbarSwatchReady(int color, int titleColor);

    /** The screen's title, for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen, for analytics. */
    protected abstract String getActivityTypeForAnalytics();
}
