/*
 * Runs the module end to end under Robolectric and prints each result rather than asserting it.
 * The run goes through these steps in order: start listening twice, save each -Dshots image, turn
 * FLAG_SECURE on and off, stop twice, then open the listening screen and drive its two buttons
 * around one more saved image, and finally close the page. The two static helpers are reused by
 * the module and screen tests.
 */
package com.fendetra.super_screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stubs.MediaStoreProvider;

/**
 * Does the uni-app host's part, as the README's start command runs it: creates the module, hands
 * it the page's Activity, calls its methods as JavaScript would and destroys it when the page
 * closes. Images to save come from -Dshots (comma separated paths).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Saves an image into the media store as the phone's screenshot tool does, then lets 500 ms pass. */
    static void saveImage(String path) {
        // Only the path, MIME type and taken time are given; the stub provider adds date_added and
        // media_type itself.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        // Any name not ending in lower-case ".png" is stored as JPEG, so "A.PNG" becomes
        // image/jpeg.
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        long now = System.currentTimeMillis();
        // A datetaken on a whole second may equal date_added*1000, which reads as a copied file.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now % 1000 == 0 ? now + 1 : now);
        // This insert reaches MediaStoreProvider, which notifies the observers on the new row's
        // URI.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Robolectric's main looper only runs work when idled. Advancing 500 ms of fake time runs
        // every callback posted to it within that window, which includes the module's handling of
        // this insert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The start and stop buttons of activity_screenshot, in that order. */
    static ViewGroup buttons(Activity screen) {
        // The first child of the content frame is taken as the root of the activity's layout.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // The stub is registered under the "media" authority so that EXTERNAL_CONTENT_URI inserts
        // and queries reach its SQLite table.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        ScreenshotListenModule module = new ScreenshotListenModule();
        // The host sets the instance before any JS method is called; the module reaches the page
        // through its context.
        module.mUniSDKInstance = new WXSDKInstance(page);

        JSCallback callback = data -> System.out.println("JSCallback: " + data);
        System.out.println("onStartListenScreenshot: " + module.onStartListenScreenshot(callback));
        // The second start is called while already listening, to show what a repeated start
        // returns.
        System.out.println("onStartListenScreenshot again: " + module.onStartListenScreenshot(callback));
        // Without -Dshots, one default path is used. The first path is reused after the loop, so
        // the list must not be empty.
        String[] shots = System.getProperty("shots", "/sdcard/Pictures/Screenshots/Screenshot_1.png").split(",");
        for (String shot : shots) {
            System.out.println("saving " + shot);
            saveImage(shot);
        }

        module.onDisableScreenshot();
        System.out.println("FLAG_SECURE after onDisableScreenshot: " + isSecure(page));
        module.onEnableScreenshot();
        System.out.println("FLAG_SECURE after onEnableScreenshot: " + isSecure(page));

        System.out.println("onStopListenScreenshot: " + module.onStopListenScreenshot());
        System.out.println("onStopListenScreenshot again: " + module.onStopListenScreenshot());

        module.onStartScreenshotListenActivity();
        ActivityController<ScreenshotActivity> screen =
                Robolectric.buildActivity(ScreenshotActivity.class, shadowOf(page).getNextStartedActivity()).setup();
        buttons(screen.get()).getChildAt(0).performClick();
        // For "/sdcard/Pictures/Screenshots/Screenshot_1.png" the last '/' is at index 28, so name
        // is 29 and more is ".../Screenshots/more_Screenshot_1.png". A path with no '/' gives name
        // 0 and just the "more_" prefix.
        int name = shots[0].lastIndexOf('/') + 1;
        String more = shots[0].substring(0, name) + "more_" + shots[0].substring(name);
        System.out.println("saving " + more);
        saveImage(more);
        buttons(screen.get()).getChildAt(1).performClick();
        // The screen is taken through pause, stop and destroy, as when the user leaves it, before
        // the page itself closes.
        screen.pause().stop().destroy();

        module.destroy();
        System.out.println("page closed");
    }

    private static boolean isSecure(Activity page) {
        // The window's flags are masked with FLAG_SECURE, so any other flags set on the window
        // don't affect the answer.
        return (page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
