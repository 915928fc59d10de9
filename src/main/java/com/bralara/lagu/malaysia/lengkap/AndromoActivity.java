package com.bralara.lagu.malaysia.lengkap;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every playlist screen. onCreate calls the screen's setContentView() hook, then makes the
 * layout's toolbar the action bar, with Up to the first class of getParentClassNamesArray() when
 * isParentReachable(). Once the screen's own onCreate has run it gets onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Decides whether a screen's Up parent can be opened. The key names the theme family
     * ("material" on every screen); only one family exists, so the answer does not depend on it.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String key) {
            return activity.getParentClassNamesArray().length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, so its views exist. The toolbar's background colour is the
     * swatch colour; the text colour is left to the screen (-1), as is the colour without a toolbar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            primary = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(primary, -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens end their onCreateOptionsMenu here, always with false; no items are added. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Screens reload their ad here; ads are not rebuilt (see AdManager), so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    /** Called once after onCreate; -1 means no colour. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int textColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Declared for the screens, which all return false; the base class keeps the window colours. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Declared for the screens, which all return false; every screen is a list screen. */
    protected abstract boolean isDetailActivity();
}
