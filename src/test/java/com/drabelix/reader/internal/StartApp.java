/*
 * Walks the app from its manifest LAUNCHER activity through a chain of screens in Robolectric,
 * then reports where the walk ended. Each step builds the activity from the current intent, lets
 * the looper and background work settle, and continues only if that screen finished itself and
 * started another. On a first-run guide page that waits, the enter button is pressed. The last
 * screen that started is laid out at 480 by 800, its visible text is printed depth-first, and its
 * decor view is drawn into a PNG.
 */
package com.drabelix.reader.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the stand-in server, launches the manifest's
 * LAUNCHER activity, follows each screen that finishes itself to the one it opens, then prints the
 * visible text of the screen reached and writes target/start.png. Where a screen fails to start,
 * the furthest screen reached is shown. Run with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stand-in server (stubs/server), with reader.server pointed at it.
        TestServer.start();

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        // The first LAUNCHER match is used; if the package declares none, get(0) throws before any
        // screen starts.
        intent.setClassName(context, launchers.get(0).activityInfo.name);

        Activity screen = null;
        // The cap of ten steps ends a chain of screens that keeps opening one another; a null
        // intent ends the walk early.
        for (int hop = 0; hop < 10 && intent != null; hop++) {
            String name = intent.getComponent().getClassName();
            Activity activity;
            try {
                // Throwable is caught so a missing class or a crash inside onCreate ends the walk,
                // leaving screen at the last one that did start.
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                        .setup().visible().get();
                settle();
            } catch (Throwable e) {
                System.out.println("[start] " + name + " did not start: " + e);
                break;
            }
            System.out.println("[start] " + name);
            screen = activity;
            // The shadow hands back and removes the oldest intent this activity started, so each
            // started screen is seen once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The guide pages of a first run wait for their enter button: it is pressed, as the user does.
            View enter = activity.findViewById(activity.getResources().getIdentifier("enter_text", "id", activity.getPackageName()));
            // The button is pressed only when the screen is still open, started nothing and shows
            // it, so screens that move on by themselves are left alone.
            if (!activity.isFinishing() && next == null && enter != null && enter.getVisibility() == View.VISIBLE) {
                enter.performClick();
                settle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // Example: a splash that finished and started the guide moves the walk on; a screen
            // that started another but stayed open ends it, because it is still what the user
            // sees.
            intent = activity.isFinishing() && next != null && next.getComponent() != null ? next : null;
        }
        if (screen == null) {
            return;
        }
        System.out.println("[start] screen reached: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        // The size is fixed at 480 by 800 so the text walk and the picture use the same layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        printText(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] picture: target/start.png");
    }

    /** Lets background loads and the main looper run for a while. */
    private static void settle() throws InterruptedException {
        // Thirty rounds advance the looper clock by 3 seconds in total while taking about 1.5
        // seconds of real time, so background threads can post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first walk that drops any subtree that is not VISIBLE and prints only text that is not
     * blank.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
