package com.welviro.ringtonesmotorola;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the audio screens by their titles and opens the one tapped. It is the parent
 * every audio screen names in R.array.activity_000_classes.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView screens = findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.main_screen_titles)));
        screens.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.main);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String screen = getResources().getStringArray(R.array.main_screen_classes)[position];
        startActivity(new Intent().setClassName(this, screen));
    }
}
