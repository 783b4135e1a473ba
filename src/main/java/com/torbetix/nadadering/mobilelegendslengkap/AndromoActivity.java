/*
 * Gives the playlist screens one onCreate and one Up handler, steered by overridable defaults.
 * With the defaults the toolbar is shown, no parent is named and Up stays off. A screen that
 * returns true from isParentReachable gets the Up arrow, and selecting it starts the first class
 * in getParentClassNamesArray and finishes this screen. ParentResolver checks that same first
 * class against the package manager. When isToolbarEnabled is false the toolbar is hidden and no
 * action bar is set.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the playlist screens. A screen sets its content in {@link #setContentView()}, which runs
 * inside onCreate, so the screen's views exist right after super.onCreate. The content's toolbar
 * ({@code R.id.toolbar}) becomes the action bar, with an Up arrow to the parent screen when
 * {@link #isParentReachable()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen's parent can be navigated to: the first class the screen names in
     * {@link AndromoActivity#getParentClassNamesArray()} must be an activity of this app.
     */
    public static class ParentResolver {

        /** The style names how Up is shown; "material" (the toolbar's arrow) is the only one. */
        public boolean isReachable(Context context, String style) {
            // The context must be an AndromoActivity or this cast throws ClassCastException; the
            // style argument is not read.
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            // An empty array gives false without asking the package manager; otherwise
            // resolveActivity returns null when no activity matches the class name.
            return parents.length > 0 && context.getPackageManager()
                    .resolveActivity(new Intent().setClassName(context, parents[0]), 0) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * A subclass that returns true must also name a parent, because onOptionsItemSelected reads
     * index 0 of getParentClassNamesArray.
     */
    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the toolbar's background and foreground colours once they are known. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called when ads may be loaded later than onCreate; the screens load theirs again here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout set here must hold an R.id.toolbar view, since both branches below use it.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else {
            toolbar.setVisibility(View.GONE);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The screens call this with the menu they inflated; the last argument is false at every call. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP closes any screens above an existing instance of the parent in the task
            // instead of stacking a new copy on top.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
