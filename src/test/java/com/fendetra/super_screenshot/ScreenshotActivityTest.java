/*
 * Drives ScreenshotActivity through its start and stop buttons. Results are read from what it
 * logs, or from the content resolver's observer list for the images URI. Each test registers the
 * stub media store first and builds a fresh screen. Shots are saved with HostExample.saveImage,
 * which also idles the main looper so that notifications are handled before the assertions.
 */
package com.fendetra.super_screenshot;

import static com.fendetra.super_screenshot.HostExample.buttons;
import static com.fendetra.super_screenshot.HostExample.saveImage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.MediaStore;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotActivityTest {

    private ActivityController<ScreenshotActivity> screen;
    private View start;
    private View stop;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        screen = Robolectric.buildActivity(ScreenshotActivity.class).setup();
        // The layout is expected to hold exactly the start and stop buttons, in that order.
        assertEquals(2, buttons(screen.get()).getChildCount());
        start = buttons(screen.get()).getChildAt(0);
        stop = buttons(screen.get()).getChildAt(1);
    }

    @Test
    public void startAndStopLogTheirResults() {
        start.performClick();
        // One started listener means exactly one observer on the images URI.
        assertEquals(1, observers());
        start.performClick();
        stop.performClick();
        stop.performClick();
        assertEquals(0, observers());
        // Each of the four clicks logs one JSON result: a repeated start or stop gives 400 instead
        // of 200.
        assertEquals("[200, 400, 200, 400]", codes().toString());
    }

    @Test
    public void aListeningScreenLogsShotsUntilStopAndLeavingRemovesObservers() {
        start.performClick();
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_screen.png");
        stop.performClick();
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_after_stop.png");
        List<String> logs = logs();
        // The logs are start, the shot and stop. The image saved after stop adds none, so the shot
        // is at index 1.
        assertEquals(3, logs.size());
        assertEquals(true, logs.get(1).contains("\"data\":\"/sdcard/Pictures/Screenshots/Screenshot_screen.png\""));

        start.performClick();
        screen.pause().stop().destroy();
        // Destroying the screen while it is still listening must remove its observer.
        assertEquals(0, observers());
    }

    private static int observers() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
    }

    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("+++++++++++++++ScreenshotActivity")) {
            logs.add(item.msg);
        }
        return logs;
    }

    private static List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (String log : logs()) {
            // The JSON is taken from the first '{' onward, so any prefix in the message is
            // skipped. A log line without '{' gives substring(-1), which throws.
            codes.add(com.alibaba.fastjson.JSON.parseObject(log.substring(log.indexOf('{'))).getInteger("code"));
        }
        return codes;
    }
}
