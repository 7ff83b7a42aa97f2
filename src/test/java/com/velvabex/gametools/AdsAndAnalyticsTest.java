/*
 * Robolectric tests that drive the SDK through JavaScriptProxy and UnityProxy and check what the
 * game and the trackers receive. The first starts the game with the example's ad adapter. It
 * checks that rewarded, interstitial and fullscreen ads report its ecpm of 120 to both game sides
 * and to the ad listener, then removes the adapter and checks that each call fails and shows a
 * toast. The second checks that Unity analytics calls reach every tracker with the latest dynamic
 * properties attached, and that calls with invalid JSON reach none.
 */
package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.ad.AdManager;
import com.velvabex.gametools.analytics.GTAnalytics;
import com.velvabex.gametools.extra.NativeCallback;
import com.velvabex.gametools.unity.UnityProxy;
import com.velvabex.stubs.AnalyticsStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AdsAndAnalyticsTest {

    /**
     * The tracker the example Application added as console, so tests read what the SDK sent it.
     */
    private static AnalyticsStub analytics() {
        return ((ExampleApplication) RuntimeEnvironment.getApplication()).analytics;
    }

    @Test
    public void rewardedVideoWithTheAdNetworkAndWithoutOne() throws Exception {
        GameHost.startGame();
        List<String> shows = new ArrayList<>();
        // Records unit, event and ecpm of every ad shown, from either game side.
        AdManager.watchAdAward((platform, adId, event, adUnit, scene, ecpm) -> shows.add(adUnit + " " + event + " " + (int) ecpm));
        List<Object> unity = new ArrayList<>();
        NativeCallback unityCallback = GameHost.unity(unity);

        assertTrue(JavaScriptProxy.isRewardVideoAdReady());
        MainActivity.JS_RECEIVED.clear();
        JavaScriptProxy.showRewardVideoAd("", "reward");
        // The exact JS answer: callback id reward and the ecpm 120 given to AdNetworkStub in
        // ExampleApplication.
        assertEquals("AppProxy.PROXY.callCallback(\"reward\",{\"shown\":true,\"reward\":true,\"errorCode\":0,\"errorMsg\":\"\",\"ecpm\":120})",
                MainActivity.JS_RECEIVED.get(0));
        UnityProxy.showRewardVideoAd("chest", unityCallback);
        assertTrue(new JSONObject((String) unity.get(0)).getBoolean("reward"));
        assertTrue(analytics().received.contains("track VideoAdEnded {\"tag\":\"chest\"}"));
        JavaScriptProxy.showInterstitialAd();
        JavaScriptProxy.showFullScreenVideoAd();
        // Four shows in call order: the JS and Unity rewarded videos, then interstitial, then
        // fullscreen.
        assertEquals(Arrays.asList("RewardedVideo show 120", "RewardedVideo show 120", "Interstitial show 120", "FullscreenVideo show 120"), shows);

        // Registering null leaves no ad network, so each ad call below should fail.
        AdManager.registAdapter(null);
        assertFalse(JavaScriptProxy.isRewardVideoAdReady());
        MainActivity.JS_RECEIVED.clear();
        JavaScriptProxy.showRewardVideoAd("", "reward");
        assertTrue(MainActivity.JS_RECEIVED.get(0).contains("{\"shown\":false,\"reward\":false"));
        // Without an ad network the player is also told by a toast.
        assertEquals("No ads, please try again later.", ShadowToast.getTextOfLatestToast());
        UnityProxy.showRewardVideoAd("chest", unityCallback);
        assertFalse(new JSONObject((String) unity.get(1)).getBoolean("shown"));
        // The failed rewarded video is tracked as closed, not ended.
        assertTrue(analytics().received.contains("track VideoAdClosed {\"tag\":\"chest\"}"));
    }

    @Test
    public void unityAnalyticsReachEveryTracker() throws Exception {
        GameHost.server();
        GameHost.launch();
        AnalyticsStub second = new AnalyticsStub();
        GTAnalytics.addTracker("second", second);
        // Cleared after launch so only the calls below are compared; second starts empty.
        analytics().received.clear();
        UnityProxy.setDynamicProperties(() -> "{\"v\":1}");
        // Only the latest provider is used: the track below carries {"v":2}, not {"v":1}.
        UnityProxy.setDynamicProperties(() -> "{\"v\":2}");
        UnityProxy.track("level_up", "{\"level\":3}");
        UnityProxy.appendUserProperties("{\"items\":[\"a\"]}");
        UnityProxy.uniqAppendUserProperties("{\"items\":[\"b\"]}");
        // Invalid JSON is dropped: neither this call nor the next reaches a tracker, as the
        // expected lists show.
        UnityProxy.setUserProperties("not json");
        UnityProxy.trackFirst("broken", "{");
        for (AnalyticsStub tracker : new AnalyticsStub[]{analytics(), second}) {
            assertEquals(Arrays.asList("track level_up {\"level\":3} {\"v\":2}", "appendUserProperties {\"items\":[\"a\"]}",
                    "uniqAppendUserProperties {\"items\":[\"b\"]}"), tracker.received);
        }
    }
}
