/*
 * Builds the launcher list from SCREENS. Each id looks up a string resource named
 * Audio<id>_activity_title for its row. A tap starts the activity class Audio<id> in the app
 * package, so a list position maps back to the same array entry.
 */
package com.bralara.lagu.malaysia.lengkap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Launcher: lists the playlist screens by their titles and opens the one chosen. */
public class MainActivity extends ListActivity {
    static final String[] SCREENS = {
            "437287", "437288", "437291", "437293", "437296", "437297", "437299", "437300", "437302",
            "437303", "437308", "437312", "437314", "437315", "437319", "437322", "437327", "437329",
            "437332", "437334", "437338", "437352", "437354", "437355", "437357", "437358", "437385",
            "437390", "437392", "437395", "437400", "437402", "437403", "437406", "437407", "437413",
            "437415", "437420", "437422", "437431", "437443", "437446", "437447"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Every id needs a matching string resource: getIdentifier returns 0 otherwise, and
            // getString fails on it.
            titles[i] = getString(getResources().getIdentifier("Audio" + SCREENS[i] + "_activity_title", "string", getPackageName()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The class is named at run time, so each id also needs an Audio<id> activity declared in
        // the manifest for startActivity to find it.
        startActivity(new Intent().setClassName(this, getPackageName() + ".Audio" + SCREENS[position]));
    }
}
