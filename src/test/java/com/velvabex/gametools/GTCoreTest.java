package com.velvabex.gametools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import com.velvabex.example.ExampleApplication;
import com.velvabex.example.MainActivity;
import com.velvabex.gametools.extra.IActivityLifeListener;
import com.velvabex.gametools.login.LoginManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class GTCoreTest {

    @Test
    public void startTracksTheMainActivityOnly() {
        List<String> events = new ArrayList<>();
        GTCore.getInstance().getMainActivityManager().registMainActivityLifeListener(new IActivityLifeListener() {
            public void onCreate(Bundle savedInstanceState) { events.add("create"); }
            public void onStart() { events.add("start"); }
            public void onResume() { events.add("resume"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
        });
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(GTCore.getInstance().getGameActivity());
        assertEquals(0, events.size());

        ActivityController<MainActivity> controller = GameHost.launch();
        MainActivity main = controller.get();
        assertSame(main, GTCore.getInstance().getGameActivity());
        assertNotEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(Arrays.asList("WeChat", "WeChatQRCode"), Arrays.asList(LoginManager.queryAvailableMethod()));
        assertEquals("应用回到前台", ShadowLog.getLogsForTag("MLO").get(0).msg);

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("create", "start", "resume", "pause", "stop"), events);
        assertEquals("应用退到后台", ShadowLog.getLogsForTag("MLO").get(1).msg);
        assertSame(main, GTCore.getInstance().getGameActivity());
        assertNotEquals(other, GTCore.getInstance().getGameActivity());
    }
}
