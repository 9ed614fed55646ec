package com.brivetor.android.callhistoryplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ExpandableListView;

import devicestubs.SampleCallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void startsWithCallTypeGroups() throws Exception {
        SampleCallLog.load(Globals.instance.getContentResolver());
        ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
        Home home = c.get();
        Activity tab = home.getCurrentActivity();
        System.out.println("tab=" + tab);
        ExpandableListView list = ((ByCallTypeActivity) tab).getExpandableListView();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ByCallTypeActivity t = (ByCallTypeActivity) tab;
        System.out.println(t.adapter.getGroupTitle(0) + t.adapter.getGroupTitle(1) + t.adapter.getGroupTitle(2));
    }
}
