package com.fentera.ringtonesmobilelegendnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * "Start the app" from the command line:  mvn -q test -Dtest=LaunchApp   (or: mvn -q test -Prun)
 * Not matched by surefire's default includes (*Test, Test*, *Tests, *TestCase),
 * so a plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out; // show android.util.Log output

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        }
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // The live track's stream server (http://127.0.0.1:8000/) answers with a status page.
        StreamStatusServer statusServer = new StreamStatusServer();
        statusServer.start();
        try (ActivityController<? extends Activity> controller =
                     Robolectric.buildActivity(cls, launch).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            System.out.println();
            System.out.println("=== Launched " + launch.getComponent().flattenToShortString()
                    + " (title: " + activity.getTitle() + ")");
            if (activity.getActionBar() != null) {
                System.out.println("=== Action bar: " + activity.getActionBar().getTitle());
            }
            Menu menu = shadowOf(activity).getOptionsMenu();
            if (menu != null) {
                StringBuilder items = new StringBuilder();
                for (int i = 0; i < menu.size(); i++) {
                    items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
                }
                System.out.println("=== Options menu: " + items);
            }
            System.out.println("=== Screen:");
            dump(activity.findViewById(android.R.id.content), "  ");

            // Run services the activity started (Robolectric only records startService calls).
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("=== Started service: " + service.getComponent().getClassName()
                        + " " + service.getExtras());
                Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(serviceClass)) {
                    Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), service)
                            .create().handleIntent().destroy();
                } else {
                    Robolectric.buildService(serviceClass.asSubclass(Service.class), service)
                            .create().startCommand(0, 1).destroy();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }

            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/screenshots/launch.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("=== Screenshot: " + png.getAbsolutePath());
            System.out.println();
        }
        finally {
            statusServer.stop();
        }
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // id without a resource name
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        line.append(" ").append(view.getWidth()).append('x').append(view.getHeight());
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

