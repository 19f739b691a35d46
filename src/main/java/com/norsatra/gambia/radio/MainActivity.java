/*
 * Launcher screen: a ListView of station titles whose taps start the activity named at the same
 * position in a parallel array of class names.
 */
package com.norsatra.gambia.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the station screens by title and opens the one chosen. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // station_classes and station_titles are indexed together, so both arrays must have the
        // same length and order.
        final String[] classes = getResources().getStringArray(R.array.station_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.station_titles)));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setClassName() takes the fully qualified class name from the resource, within
                // this app's package context.
                startActivity(new Intent().setClassName(MainActivity.this, classes[position]));
            }
        });
        setContentView(list);
    }
}
