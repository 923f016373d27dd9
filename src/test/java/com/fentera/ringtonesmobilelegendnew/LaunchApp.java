/*
 * Runs the app's launcher activity under Robolectric as a single JUnit test, prints what each
 * screen shows and saves a PNG of it. launch() finds the launcher activity through the manifest,
 * starts the host's audio service and a local status server, and sets the activity up. If the open
 * system property names an entry on the start screen, it clicks that row, builds the activity the
 * click asked for, runs any services that screen started, and shows it too. show() prints the
 * action bar title and the options menu, passes the content view to dump() for an indented view
 * tree, then draws the decor view into target/screenshots/<name>.png. The status server is stopped
 * in a finally block, so it is released on every path, including a failed lookup or the early
 * return.
 */
package com.fentera.ringtonesmobilelegendnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * "Start the app" from the command line:  mvn -q test -Dtest=LaunchApp   (or: mvn -q test -Prun)
 * Add -Dopen="Ringtones 2" to tap that screen in the start screen and show it too.
 * Not matched by surefire's default includes (*Test, Test*, *Tests, *TestCase),
 * so a plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Set before anything is created, so log lines from application and activity startup reach
        // stdout as well.
        ShadowLog.stream = System.out; // show android.util.Log output

        Application app = RuntimeEnvironment.getApplication();
        // The MAIN/LAUNCHER intent is looked up instead of naming a class, so the run follows
        // whatever activity the manifest marks as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        // asSubclass throws ClassCastException if the manifest's launcher component is not an
        // Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // The host's part for the services the screens use: the playback service that they bind,
        // and a MediaPlayer that knows every track (Robolectric's plays nothing).
        AudioService audioService = Host.serveAudioService(app);

        // The live track's stream server (http://127.0.0.1:8000/) answers with a status page.
        StreamStatusServer statusServer = new StreamStatusServer();
        // Started before the activity is set up, so it is already listening while the screens run.
        statusServer.start();
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // controller is closed when the block ends, still inside the try whose finally stops the
        // server.
        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(cls, launch).setup()) {
            // Runs tasks queued on the paused main looper during setup, so the printed views
            // reflect them.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            System.out.println();
            System.out.println("=== Launched " + launch.getComponent().flattenToShortString()
                    + " (title: " + activity.getTitle() + ")");
            // The name becomes the file name, here target/screenshots/launch.png.
            show(activity, "launch");

            // -Dopen=TITLE (as the start screen lists it) taps that screen and shows it.
            String open = System.getProperty("open");
            if (open != null) {
                // Expects the start screen's first content child to be a ListView; any other
                // layout fails here with ClassCastException.
                ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
                int position = 0;
                // Linear search with equals, so the property must match an item exactly, including
                // case and spaces; the items are the title strings themselves, as MainActivityTest
                // checks.
                while (position < list.getCount() && !open.equals(list.getItemAtPosition(position))) {
                    position++;
                }
                // position equals getCount only when the loop ran past the last item without a
                // match; with 24 items it stops at 24.
                if (position == list.getCount()) {
                    throw new AssertionError("no screen titled " + open);
                }
                // Robolectric records the intent passed to startActivity instead of launching it,
                // and getNextStartedActivity takes it from that record.
                shadowOf(list).performItemClick(position);
                Intent screen = shadowOf(activity).getNextStartedActivity();
                // Null means the click started no activity; the latest toast text is printed and
                // the method returns, and the finally still stops the server.
                if (screen == null) {
                    System.out.println("=== " + open + " did not open: " + ShadowToast.getTextOfLatestToast());
                    return;
                }
                Class<? extends Activity> screenClass =
                        Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class);
                // Robolectric does not run a started activity on its own, so the screen is built
                // here from the recorded intent.
                try (ActivityController<? extends Activity> screenController =
                             Robolectric.buildActivity(screenClass, screen).setup()) {
                    // Called after setup, so services the screen started during setup are
                    // included; each returned intent is printed with its class and extras.
                    for (Intent service : Host.runStartedServices(app, audioService)) {
                        System.out.println("=== Started service: " + service.getComponent().getClassName()
                                + " " + service.getExtras());
                    }
                    System.out.println("=== Opened " + screen.getComponent().flattenToShortString()
                            + " (title: " + screenController.get().getTitle() + ")");
                    // Always saved as screen.png, so a later run with another -Dopen overwrites
                    // it.
                    show(screenController.get(), "screen");
                }
            }
        }
        finally {
            statusServer.stop();
        }
    }

    /** Prints the screen's action bar, options menu, views and texts, and draws it to a PNG. */
    private static void show(Activity activity, String name) throws Exception {
        // getActionBar returns null when the theme has no action bar; the line is skipped then.
        if (activity.getActionBar() != null) {
            System.out.println("=== Action bar: " + activity.getActionBar().getTitle());
        }
        // Null when the activity created no options menu.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                // Puts ", " before every title except the first, e.g. "Share, Settings" for two
                // items.
                items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
            System.out.println("=== Options menu: " + items);
        }
        System.out.println("=== Screen:");
        // Only the content view is walked, so the action bar appears through the title line above,
        // not in the tree.
        dump(activity.findViewById(android.R.id.content), "  ");

        View decor = activity.getWindow().getDecorView();
        // The size comes from the layout pass run for the @Config qualifiers: 360x640 dp at xhdpi
        // (2x) is at most 720x1280 px; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode set on the class, drawing produces real pixels in the
        // bitmap.
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use; the result is ignored because the folder may
        // already exist.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + png.getAbsolutePath());
        System.out.println();
    }

    private static void dump(View view, String indent) {
        // An invisible or gone view returns early, which also drops its whole subtree from the
        // dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry and getResourceEntryName throws; the
                // catch keeps the line without the id part.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // id without a resource name
            }
        }
        if (view instanceof TextView) {
            // Buttons and edit fields extend TextView, so their text is printed as well.
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        // Width and height are pixels from the last layout pass.
        line.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level adds two spaces to the indent, so the indent shows the view's depth.
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

