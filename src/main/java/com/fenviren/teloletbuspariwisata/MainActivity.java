/*
 * Launcher screen: shows the titles from launcher_titles, and tapping row n starts the activity
 * whose class name is entry n of launcher_classes.
 */
package com.fenviren.teloletbuspariwisata;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the screens by title and opens the one tapped.
public class MainActivity extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This array must be in the same order as launcher_titles and at least as long, or a tap
        // opens the wrong screen or reads past its end.
        final String[] classNames = getResources().getStringArray(R.array.launcher_classes);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.launcher_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The class is found by name at run time, so the screens listed come from
                    // resources alone; a name with no class makes the tap do nothing.
                    startActivity(new Intent(MainActivity.this, Class.forName(classNames[position])));
                } catch (ClassNotFoundException e) {
                    // The screen is not in this build.
                }
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher_main);
    }
}
