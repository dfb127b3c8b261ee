package com.obviren.erc0127;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.obviren.erc0127.util.LayoutUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ObvirenServer;

/**
 * Not a test: starts the app as its users would here. The server replacement runs on 127.0.0.1
 * with the app's settings pointed at it (TestServer), the launcher activity MTYMainTabAtvy is
 * started under Robolectric with the home screen's Intent, its pages are given time to load, and
 * what the screen shows is printed (Robolectric's WebView does not render: the addresses the web
 * views were asked to load). Run (see README):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * && cat target/surefire-reports/com.obviren.erc0127.StartApp-output.txt
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ObvirenServer server = TestServer.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MTYMainTabAtvy> controller = Robolectric.buildActivity(MTYMainTabAtvy.class, launch).setup();
        MTYMainTabAtvy activity = controller.get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("server replacement: " + server.getBaseUrl());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("title: " + toolbar.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder line = new StringBuilder("tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            boolean selected = tabs.getSelectedTabPosition() == i;
            line.append(selected ? " [" : "  ").append(tabs.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println(line);
        ViewGroup host = activity.findViewById(R.id.nav_host_fragment);
        for (int i = 0; i < host.getChildCount(); i++) {
            System.out.println("page: " + shadowOf((WebView) host.getChildAt(i)).getLastLoadedUrl());
        }
        View player = LayoutUtil.ytPlayerView.getChildAt(0);
        System.out.println("video player (hidden): raw ytplayerview_iframe_player on "
                + shadowOf((WebView) player).getLastLoadDataWithBaseURL().baseUrl);
        View coupon = toolbar.getMenu().findItem(R.id.action_coupon).getActionView();
        System.out.println("coupon label: " + ((TextView) coupon).getText().toString().trim());
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("opens: " + next.getComponent().getShortClassName() + " " + next.getExtras());
        }

        controller.pause().stop().destroy();
        TestServer.stop(server);
    }
}
