/*
 * Fills the home list from a string array resource and starts, by class name, the activity whose
 * entry shares the tapped row's index.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title (R.array.home_screen_titles) and opens the one
 * tapped (the class name at the same index of R.array.home_screen_classes).
 */
public class HomeActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_screen_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The two arrays must match in length and order: a row past the end of home_screen_classes
        // throws. setClassName resolves the name within this context's own package.
        startActivity(new Intent().setClassName(this,
                getResources().getStringArray(R.array.home_screen_classes)[position]));
    }
}
