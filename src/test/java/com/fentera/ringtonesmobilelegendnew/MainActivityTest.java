/*
 * Checks that the start screen lists every title in R.array.screen_titles in order, and that
 * tapping row 1, which shows the Audio554705 title, asks to start Audio554705.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsEveryScreenAndOpensTheOneTapped() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String[] titles = activity.getResources().getStringArray(R.array.screen_titles);

        // A fixed 24 rather than titles.length, so a title added to the array without updating
        // this count fails here.
        assertEquals(24, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        assertEquals(activity.getString(R.string.Audio554705_activity_title), list.getItemAtPosition(1));

        // The started intent is only recorded, so getNextStartedActivity shows which activity the
        // tap chose.
        shadowOf(list).performItemClick(1);
        assertEquals(Audio554705.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
