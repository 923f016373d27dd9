/*
 * Binds a two-track Playlist through a PlaylistAdapter to a RecyclerView in a bare Activity and
 * checks the rows it produces. It expects each row to show the track title in text1 and the
 * description in text2, only the current track's row to be activated, and a tap and a long press
 * on a row to reach the two listeners with that row's position. Both listeners append to one list,
 * so the final list also proves the click callback ran before the context-menu one.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndPassTapsAndLongPressesOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // addTracks takes parallel arrays, one entry per track at the same index: file, title,
        // description and track type.
        Playlist playlist = new Playlist.PlaylistExpander("Test/playlist", "Test").addTracks(
                new String[]{"a.wav", "b.wav"}, new String[]{"A", "B"}, new String[]{"first", "second"},
                new String[]{"asset", "asset"}).build();
        // Makes the second track current, so its row is expected to be activated and the first row
        // not.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<String>();
        RecyclerView list = new RecyclerView(activity);
        activity.setContentView(list);
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // The long press is expected to end in this callback with the row's position.
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row));

        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        View second = rows.getChildAt(1);
        assertEquals(2, rows.getChildCount());
        assertEquals("B", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("second", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(rows.getChildAt(0).isActivated());

        second.performClick();
        second.performLongClick();
        // List.toString renders "[a, b]", so this checks both the order of the calls and that each
        // got position 1.
        assertEquals("[click 1, menu 1]", calls.toString());
    }
}
