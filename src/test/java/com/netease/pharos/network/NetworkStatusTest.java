/*
 * Checks that NetworkStatus stops and restarts its probe work as the connection changes. The
 * Robolectric ConnectivityManager shadow fakes the active network. Each "PharosProxy" log line
 * counts as a start or a clean call. After a change the test calls change(app) and compares the
 * list of calls. Losing the network cleans at once, and switching type restarts at once. Getting a
 * network back after a loss starts again only after about two seconds, which waitForCalls polls
 * for.
 */
package com.netease.pharos.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** Probe tasks follow the connection. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusTest {
    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the shared log so the counts start at zero for this test.
        ShadowLog.clear();
    }

    private void connect(int type) {
        // A negative type means no active network, given as null info; any other type is a
        // connected network of that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static List<String> proxyCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PharosProxy")) {
            // Any line under the tag without "[start]" counts as a clean call.
            calls.add(item.msg.contains("[start]") ? "start" : "clean");
        }
        return calls;
    }

    private static void waitForCalls(int count) throws InterruptedException {
        // Polls every 20 ms for up to 5 s and returns quietly on timeout, so the assertion after
        // it reports the failure.
        long deadline = System.currentTimeMillis() + 5000;
        while (proxyCalls().size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void tasksStopWhenLostAndRestartWhenBackOrSwitched() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        NetworkStatus status = NetworkStatus.getInstance();
        status.initialize(app);

        connect(-1);
        status.change(app);
        // The loss is handled within change itself: one clean, no start.
        assertEquals(List.of("clean"), proxyCalls());

        connect(ConnectivityManager.TYPE_MOBILE);
        long regained = System.currentTimeMillis();
        status.change(app);
        // Right after the network comes back nothing has started yet, because the start is
        // delayed.
        assertEquals("restart waits", List.of("clean"), proxyCalls());
        waitForCalls(2);
        assertEquals(List.of("clean", "start"), proxyCalls());
        long waited = System.currentTimeMillis() - regained;
        // The window of 1900 to 4500 ms allows for the 20 ms polling and a slow machine around the
        // expected two seconds.
        assertEquals("about 2 s", true, waited >= 1900 && waited < 4500);

        connect(ConnectivityManager.TYPE_WIFI);
        status.change(app);
        // Going from mobile to Wi-Fi while connected cleans and starts again within change, with
        // no delay.
        assertEquals("switch restarts at once", List.of("clean", "start", "clean", "start"), proxyCalls());

        status.change(app);
        // Calling change with the same Wi-Fi connection adds no calls.
        assertEquals("no change, nothing to do", 4, proxyCalls().size());
    }
}
