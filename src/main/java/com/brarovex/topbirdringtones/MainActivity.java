/*
 * Builds the launcher list from the titles array. On a tap it starts the activity whose class name
 * sits at the same position in the classes array, so the two arrays must match in length and
 * order.
 */
package com.brarovex.topbirdringtones;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.dashboard_titles and opens the class that
 * R.array.dashboard_classes gives for the tapped entry.
 */
public class MainActivity extends ActionBarListDashboardActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The titles are copied out as strings, and the TypedArray is recycled at once because it
        // holds pooled resources.
        TypedArray titles = getResources().obtainTypedArray(R.array.dashboard_titles);
        String[] names = new String[titles.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = titles.getString(i);
        }
        titles.recycle();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] classes = getResources().getStringArray(R.array.dashboard_classes);
        // The tapped position indexes the classes array directly. setClassName with this context
        // resolves the name in this app's package, so each entry must be a fully qualified
        // activity of this app.
        startActivity(new Intent().setClassName(this, classes[position]));
    }
}
