/*
 * Boots the launcher under Robolectric with the shared service bindings, settles it, prints every
 * visible non-empty text and saves a PNG of its window. When the screen property names a screen,
 * it taps that row in the launcher list and checks that an activity was started. It then builds
 * that activity from the started intent and shows it the same way. The w360dp-h720dp qualifiers
 * fix the window size the snapshots take.
 */
package com.fenviren.teloletbuspariwisata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// Starts the app under Robolectric (not part of the test run):
//   mvn -q test -Dtest=StartApp [-Dscreen=Gallery89297]
// prints the texts the launcher (and the screen tapped in it) shows and writes target/start-*.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before any activity is built, so binds made during setup find the double
        // services.
        Screens.bindServices();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("launcher", launcher);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            return;
        }
        String[] classes = launcher.getResources().getStringArray(R.array.launcher_classes);
        // The index of the full class name in launcher_classes is the row to tap; it is -1 when
        // the array lacks it.
        int index = Arrays.asList(classes).indexOf(MainActivity.class.getPackage().getName() + "." + screen);
        if (index < 0) {
            throw new IllegalArgumentException("The launcher lists no screen " + screen);
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        // getChildAt counts only laid-out rows, so the position is made relative to the first
        // visible one: index 4 with rows from 2 shown is child 2.
        list.performItemClick(list.getChildAt(index - list.getFirstVisiblePosition()), index, index);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null) {
            throw new IllegalStateException(screen + " is not in this build");
        }
        // Builds whatever class the intent names, passing the intent so the screen gets its
        // extras.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        show(screen, Robolectric.buildActivity(type, intent).setup().get());
    }

    private static void show(String name, Activity activity) throws Exception {
        // Settled first so background results are on screen before texts and pixels are read.
        Screens.settle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(decor);
        // The bitmap takes the laid-out size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("   snapshot: " + file);
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
