/*
 * Checks ScreenshotListenModule as its host would drive it: a plain Activity stands in for the
 * page, and a callback collects every report as a JSONObject. Images are added either with
 * HostExample.saveImage, which inserts and then idles 500 ms, or with insert here, which does not
 * idle. This lets a test stack several inserts, or destroy the module before the looper runs. The
 * tests cover return codes, which new rows count as screenshots, the error report, the pre-Q query
 * path, FLAG_SECURE, launching the screen, and observer cleanup on destroy.
 */
package com.fendetra.super_screenshot;

import static com.fendetra.super_screenshot.HostExample.saveImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotListenModuleTest {

    private Activity page;
    private ScreenshotListenModule module;
    private final List<JSONObject> reports = new ArrayList<>();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new ScreenshotListenModule();
        module.mUniSDKInstance = new WXSDKInstance(page);
    }

    private JSONObject start() {
        // Each report is cast to JSONObject, so a callback payload of any other type fails the
        // test with ClassCastException.
        return module.onStartListenScreenshot(data -> reports.add((JSONObject) data));
    }

    private List<String> reportedPaths() {
        List<String> paths = new ArrayList<>();
        for (JSONObject report : reports) {
            // A report keeps the image path under data.imgPath.
            paths.add(report.getJSONObject("data").getString("imgPath"));
        }
        return paths;
    }

    @Test
    public void startTwiceGives200Then400() {
        assertEquals(200, start().getIntValue("code"));
        JSONObject again = start();
        assertEquals(400, again.getIntValue("code"));
        // A repeated start reports failure both in its code and in its success flag.
        assertEquals(false, again.getBoolean("success"));
        module.onStopListenScreenshot();
    }

    @Test
    public void aScreenshotReachesTheCallbackAndTheGlobalEvent() {
        start();
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_module.png");
        // Stopping before the assertions leaves no observer behind for later tests.
        module.onStopListenScreenshot();

        assertEquals(1, reports.size());
        assertEquals(200, reports.get(0).getIntValue("code"));
        assertEquals("[/sdcard/Pictures/Screenshots/Screenshot_module.png]", reportedPaths().toString());
        // The stub instance logs global events under its tag. The test expects one event named
        // onScreenshot whose params print the same as the callback's report.
        assertEquals(1, ShadowLog.getLogsForTag("WXSDKInstance").size());
        assertTrue(ShadowLog.getLogsForTag("WXSDKInstance").get(0).msg
                .contains("onScreenshot " + reports.get(0)));
    }

    @Test
    public void stopGives200Then400AndNothingIsReportedAfterIt() {
        start();
        assertEquals(200, module.onStopListenScreenshot().getIntValue("code"));
        assertEquals(400, module.onStopListenScreenshot().getIntValue("code"));
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_stopped.png");
        assertEquals(0, reports.size());
    }

    @Test
    public void onlyNewImagesThatLookLikeScreenshotsAreReported() {
        start();
        // A camera path is expected to be ignored, while the upper-case SCREENSHOTS folder with a
        // .PNG name is expected to be reported, so the match must not depend on case.
        saveImage("/sdcard/DCIM/Camera/IMG_rules.jpg");
        saveImage("/sdcard/DCIM/SCREENSHOTS/Shot_rules.PNG");
        // A datetaken of 0 is expected to be skipped.
        insert("/sdcard/Pictures/Screenshots/Screenshot_untaken.png", 0L, null);
        // 1700000000 s × 1000 = 1700000000000 ms, which equals datetaken exactly, so this row
        // reads as a copied file.
        insert("/sdcard/Pictures/Screenshots/Screenshot_copied.png", 1700000000000L, 1700000000L);
        // the same path twice within 500 ms is one shot
        insert("/sdcard/Pictures/Screenshots/Screenshot_twice.png", System.currentTimeMillis(), null);
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_twice.png");
        module.onStopListenScreenshot();

        assertEquals("[/sdcard/DCIM/SCREENSHOTS/Shot_rules.PNG, /sdcard/Pictures/Screenshots/Screenshot_twice.png]",
                reportedPaths().toString());
    }

    @Test
    public void aFailedQueryAfterASeenPathIsReportedAs500() {
        start();
        saveImage("/sdcard/Pictures/Screenshots/Screenshot_seen.png");
        // A row with a null _data makes the next lookup fail. The path seen before it is why a 500
        // report with an err key follows, rather than nothing.
        insert(null, System.currentTimeMillis(), null);
        // The null-path insert does not idle by itself, so the looper is advanced here to let the
        // module handle it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        module.onStopListenScreenshot();

        assertEquals(2, reports.size());
        assertEquals(500, reports.get(1).getIntValue("code"));
        assertTrue(reports.get(1).containsKey("err"));
    }

    @Test
    public void belowQTheNewestRowByDateAddedIsReported() {
        start();
        // SDK_INT is forced to 28, below Q, only for this save. The finally block sets it back to
        // 35, so a failing save does not leave later tests on 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            saveImage("/sdcard/Pictures/Screenshots/Screenshot_belowQ.png");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        module.onStopListenScreenshot();
        assertEquals("[/sdcard/Pictures/Screenshots/Screenshot_belowQ.png]", reportedPaths().toString());
    }

    @Test
    public void disableSetsFlagSecureOnThePageAndEnableClearsIt() {
        module.onDisableScreenshot();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        module.onEnableScreenshot();
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void theListeningScreenIsStartedFromThePage() {
        module.onStartScreenshotListenActivity();
        assertEquals(ScreenshotActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyRemovesObserversOnlyOfAPageThatListens() {
        start();
        ScreenshotListenModule quietPage = new ScreenshotListenModule();
        // Both modules share one page instance, but only the first has started listening.
        quietPage.mUniSDKInstance = module.mUniSDKInstance;
        quietPage.destroy();
        // Destroying the module that never started must not remove the other module's observer.
        assertEquals(1, observers());
        // a shot saved just before the page closes is not reported into the closed page
        insert("/sdcard/Pictures/Screenshots/Screenshot_closing.png", 1700000000123L, null);
        module.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, observers());
        assertEquals(0, reports.size());
    }

    private static int observers() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size();
    }

    /**
     * A null dateAdded leaves the column out, so the stub fills it with the current time in
     * seconds.
     */
    private static void insert(String path, long dateTaken, Long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        if (dateAdded != null) {
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateAdded);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
