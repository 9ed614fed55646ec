/*
 * Renders Home to a PNG. It loads the sample call log into the app's resolver, starts Home, and
 * polls up to 500 times, 10 ms apart, until group 0 of the call type tab has children. It then
 * expands the first three groups and draws the window's decor view into an ARGB bitmap written to
 * target/home.png. Native graphics mode and the fixed 400x700 dp qualifier give real pixels at a
 * set size. This class does not extend AppHost, so none of its per-test resets run here.
 */
package com.brivetor.android.callhistoryplus;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import devicestubs.SampleCallLog;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): starts Home in its host on the sample
 * call log of stubs/, lets the call type tab load, and writes what Home shows to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class HomeStart {
    @Test
    public void start() throws Exception {
        SampleCallLog.load(Globals.instance.getContentResolver());
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ByCallTypeActivity tab = (ByCallTypeActivity) home.getCurrentActivity();
        // If the calls never load, the loop simply ends and the view is drawn anyway; nothing here
        // fails.
        for (int i = 0; i < 500 && tab.adapter.getChildrenCount(0) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (int group = 0; group < 3; group++) {
            tab.getExpandableListView().expandGroup(group);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = home.getWindow().getDecorView();
        // Measuring and laying out again after expanding makes the drawn tree show the expanded
        // groups at the window's exact size.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
