/*
 * Drives MpayActivity through Robolectric to check how an intent's launch_type and data bundle
 * pick a handler, and when the activity closes itself instead. Each data bundle wraps one shared
 * ResultReceiver, so whatever the activity reports back is collected as "code:error" strings for
 * the assertions. setUp registers a default config with SdkManager, and tearDown clears both that
 * config and pluginParams because they live in shared singletons. The handler may appear only
 * after setup returns, so settle waits until there is a handler or the activity is finishing.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.lifecycle.Lifecycle;

import com.netease.mpay.oversea.core.SdkManager;
import com.netease.mpay.oversea.task.PrepareTask;
import com.netease.mpay.oversea.ui.ActivityHandler;
import com.netease.mpay.oversea.ui.DirectLaunchHandler;
import com.netease.mpay.oversea.ui.HandlerFactory;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.TransparentHandler;
import com.netease.ntunisdk.ngplugin.SkinTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** How the host starts the SDK's activity. */
@RunWith(RobolectricTestRunner.class)
public class MpayActivityTest {
    private final List<String> results = new ArrayList<>();
    /**
     * With a null Handler, ResultReceiver calls onReceiveResult on the sending thread, so a result
     * is in the list as soon as the activity sends it.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Stored as code and error text joined by a colon, e.g. ERROR_CANCELED followed by
            // ":canceled" after a back press.
            results.add(resultCode + ":" + resultData.getString(TransmissionData.BaseData.KEY_ERROR));
        }
    };

    @Before
    public void setUp() {
        SdkManager.getInstance().init(GameConfig.genDefaultConfig("game-01", "google_play", null, false));
    }

    @After
    public void tearDown() {
        SdkManager.getInstance().init(null);
        SdkManager.getSettings().pluginParams = null;
    }

    /**
     * withData false leaves out the data bundle: launch type 20 runs without it, while
     * LAUNCH_TYPE_SCREEN finishes at once.
     */
    private Intent intent(int launchType, boolean withData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MpayActivity.class);
        intent.putExtra("launch_type", launchType);
        if (withData) {
            Bundle data = new Bundle();
            data.putParcelable("data", new TransmissionData.BaseData(receiver));
            intent.putExtra("data", data);
        }
        return intent;
    }

    private static MpayActivity settle(ActivityController<MpayActivity> controller) throws Exception {
        MpayActivity activity = controller.setup().get();
        // Waiting on either condition covers both outcomes, a handler that was created or an
        // activity that gave up and is finishing.
        SkinTestSupport.waitUntil(() -> activity.getHandler() != null || activity.isFinishing());
        return activity;
    }

    @Test
    public void skinLoadsFirstThenTheHandlerFollowsTheActivity() throws Exception {
        // Setting pluginParams to a skin file before the activity is built makes it load the skin
        // before it creates its handler.
        SdkManager.getSettings().pluginParams = SkinTestSupport.skinFile(RuntimeEnvironment.getApplication());
        ActivityController<MpayActivity> controller = Robolectric.buildActivity(MpayActivity.class, intent(HandlerFactory.LAUNCH_TYPE_SCREEN, true));
        MpayActivity activity = settle(controller);

        assertTrue(PluginSupport.getLoader().getApplySkin());
        ActivityHandler handler = activity.getHandler();
        assertEquals(ActivityHandler.class, handler.getClass());
        // The screen handler sets a dim of 0.45, while the transparent one below uses 0.1.
        assertEquals(0.45f, activity.getWindow().getAttributes().dimAmount, 0.001f);
        // created after onResume and focus: both replayed
        assertEquals(Lifecycle.State.RESUMED, handler.getLifecycle().getCurrentState());
        // Pausing the activity moves the handler down to STARTED, so after the replay the handler
        // keeps following the activity's lifecycle.
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, handler.getLifecycle().getCurrentState());
        controller.resume();
        activity.onWindowFocusChanged(true);
        assertTrue(handler.hasWindowFocus());

        // A back press sends ERROR_CANCELED with the text "canceled" through the receiver and
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(List.of(ActivityHandler.ERROR_CANCELED + ":canceled"), results);
        assertTrue(activity.isFinishing());
        // Destroying the activity also takes the handler to DESTROYED.
        controller.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, handler.getLifecycle().getCurrentState());
    }

    @Test
    public void launchTypesPickTheirHandlers() throws Exception {
        // Type 20 needs no data bundle and gets a DirectLaunchHandler.
        MpayActivity direct = settle(Robolectric.buildActivity(MpayActivity.class, intent(20, false)));
        assertTrue(direct.getHandler() instanceof DirectLaunchHandler);
        // tracker info from the game config and the library
        assertEquals("game-01", direct.getAppKey());
        assertEquals("mpay_oversea", direct.getLibTag());

        MpayActivity transparent = settle(Robolectric.buildActivity(MpayActivity.class, intent(HandlerFactory.LAUNCH_TYPE_TRANSPARENT, true)));
        assertTrue(transparent.getHandler() instanceof TransparentHandler);
        assertEquals(0.1f, transparent.getWindow().getAttributes().dimAmount, 0.001f);

        // Type 7 matches no handler, so none is created and the activity finishes.
        MpayActivity unknown = settle(Robolectric.buildActivity(MpayActivity.class, intent(7, true)));
        assertNull(unknown.getHandler());
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void closesWhenItCannotServe() throws Exception {
        // LAUNCH_TYPE_SCREEN without a data bundle cannot report a result, so the activity
        // finishes and nothing reaches the receiver.
        MpayActivity noData = settle(Robolectric.buildActivity(MpayActivity.class, intent(HandlerFactory.LAUNCH_TYPE_SCREEN, false)));
        assertTrue("no data bundle", noData.isFinishing());

        Bundle saved = new Bundle();
        // A saved state holding consts0 makes create treat the launch as a re-creation, and the
        // activity finishes instead of starting a handler.
        saved.putBoolean("consts0", true);
        MpayActivity recreated = Robolectric.buildActivity(MpayActivity.class, intent(20, false)).create(saved).get();
        assertTrue("re-created from saved state", recreated.isFinishing());

        // An empty game id makes the prepare step fail; the receiver gets ERROR_NOT_READY naming
        // the missing game id, the only result in this test, since the no-data launch had no
        // receiver.
        SdkManager.getInstance().init(new GameConfig("", "google_play", "https://sdk.example", null, false));
        MpayActivity failed = settle(Robolectric.buildActivity(MpayActivity.class, intent(HandlerFactory.LAUNCH_TYPE_SCREEN, true)));
        assertTrue("prepare failed", failed.isFinishing());
        assertEquals(List.of(PrepareTask.ERROR_NOT_READY + ":sdk not ready: no game id"), results);

        SdkManager.getInstance().init(null);
        // setup is called directly instead of settle: with no config the activity finishes at once
        // and never gets a handler.
        MpayActivity uninitialised = Robolectric.buildActivity(MpayActivity.class, intent(20, false)).setup().get();
        assertTrue("sdk not initialised", uninitialised.isFinishing());
        assertNull(uninitialised.getHandler());
    }
}
