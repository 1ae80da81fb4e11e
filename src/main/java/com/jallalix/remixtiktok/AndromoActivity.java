package com.jallalix.remixtiktok;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the screens: sets the content view and the toolbar, and offers the other screens in the
 * options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Group of the options-menu items that open another screen.
     */
    private static final int SCREEN_GROUP = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * The swatch goes out once the subclass's onCreate has built its views: the screens colour
     * the music controls, which they inflate after super.onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), getToolbarTextColor());
        }
    }

    /**
     * The primary text colour of the toolbar_theme overlay, -1 when the theme sets none.
     */
    private int getToolbarTextColor() {
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme == 0) {
            return -1;
        }
        TypedArray values = new ContextThemeWrapper(this, toolbarTheme)
                .obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /**
     * Adds one item for each other screen of getParentClassNamesArray, titled with its label.
     * showAsAction false keeps them in the overflow menu (the screens pass false).
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAsAction) {
        String[] classNames = getParentClassNamesArray();
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            if (classNames[i].equals(getClass().getName())) {
                continue;
            }
            ComponentName screen = new ComponentName(this, classNames[i]);
            try {
                CharSequence label = packageManager.getActivityInfo(screen, 0).loadLabel(packageManager);
                MenuItem item = menu.add(SCREEN_GROUP, i, Menu.NONE, label);
                item.setIntent(new Intent().setComponent(screen));
                item.setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared in the manifest, so it cannot be opened.
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == SCREEN_GROUP && item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hook for screens that load an ad after their content.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Whether the toolbar shows the Up button.
     */
    protected abstract boolean isParentReachable();

    /**
     * Gets the toolbar's background and text colours; -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens the options menu offers.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is set up.
     */
    protected abstract void setContentView();

    /**
     * Checks the name of an activity's theme.
     */
    public static class ThemeChecker {
        /**
         * True when the name of the activity's theme (or the application's) contains the word,
         * case ignored.
         */
        public boolean matches(Activity activity, String themeName) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
                        .getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                        .contains(themeName.toLowerCase(Locale.US));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
