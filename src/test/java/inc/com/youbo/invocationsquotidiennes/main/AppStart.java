/*
 * Starts the app's launcher activity in Robolectric with native graphics, after the content server
 * is running and free space is given. It lets background work post its results, draws the window
 * into target/start.png and prints every visible text. The launcher activity is found by querying
 * this package for MAIN/LAUNCHER, and its class is loaded by name, so the code never names it.
 */
package inc.com.youbo.invocationsquotidiennes.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the program the way a launcher does: the local content server from stubs/, then the
 * MAIN/LAUNCHER activity of the manifest under its Application, in Robolectric. Saves the screen
 * to target/start.png and prints the texts shown. Run with the README's start command; it is not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        TestSupport.startServer(context);
        TestSupport.giveFreeSpace(context);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // found.get(0) takes the first match; with no match it throws IndexOutOfBoundsException.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        String name = found.get(0).activityInfo.name;
        launcher.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        // setup() runs create, start, resume and visible, so the decor view is attached and ready
        // to lay out.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        View root = activity.getWindow().getDecorView();
        // Icons and texts come from background tasks that post back to the main thread.
        for (int i = 0; i < 20; i++) {
            // Each round lays the window out at a fixed 480 by 800 px, sleeps 100 ms for
            // background threads and then runs what they posted; twenty rounds give them about two
            // seconds.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The bitmap uses the same 480 by 800 size as the layout, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // PNG ignores the quality argument, and try-with-resources closes the stream even if
        // compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + name + " under " + context.getClass().getName());
        System.out.println("Screen saved to " + png.getAbsolutePath());
        System.out.println("Texts shown:");
        printTexts(root);
        // peek leaves the started intent in the queue and gives null when the activity started
        // nothing.
        Intent next = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("It opened next: " + next.getComponent().getClassName());
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all its children. Only non-empty
        // TextView texts are printed, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
