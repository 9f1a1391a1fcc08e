package com.welviro.ringtonesmotorola;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, puts the
 * layout's toolbar up as the action bar and gives Up navigation to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the screen's layout; subclasses look their views up right after super.onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names of the screens Up leads to; the first one is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent screen in this app to go Up to. */
    public static class ParentChecker {

        public boolean isReachable(Context context, String style) {
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            if (parents.length == 0 || parents[0].equals(context.getClass().getName())) {
                return false;
            }
            Intent up = new Intent().setClassName(context, parents[0]);
            return up.resolveActivity(context.getPackageManager()) != null;
        }
    }
}
