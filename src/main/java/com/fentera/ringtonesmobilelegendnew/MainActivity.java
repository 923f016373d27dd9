package com.fentera.ringtonesmobilelegendnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists every audio screen by its title and opens the one tapped. It is the
 * parent that the screens name through R.array.activity_000_classes.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screen_titles)));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays must list screens in the same order: the tapped title's position picks
        // the class at that position.
        String className = getResources().getStringArray(R.array.screen_classes)[position];

        // setClassName looks the class up in this app's package; the name must be fully qualified
        // and the activity declared in the manifest.
        startActivity(new Intent().setClassName(this, className));
    }
}
