/*
 * Exposes screenshot controls to uni-app JavaScript. It can toggle the window's FLAG_SECURE to
 * block or allow screen capture, launch ScreenshotActivity, and start or stop a screenshot
 * listener. Listening goes through the ScreenShotHelper that getScreenShotHelper returns.
 * onStartListenScreenshot stores the JS callback and a listener lambda in fields, and
 * onStopListenScreenshot and destroy later read those fields to unregister. On each listener event
 * a result object is built, passed to the stored callback and fired as the global "onScreenshot"
 * event.
 */
package com.fendetra.super_screenshot;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;

public  class ScreenshotListenModule extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "+++++++++++++++ScreenshotListenModule";

    /**
     * Clearing FLAG_SECURE lets the system capture this window again; the cast assumes the
     * instance context is an Activity.
     */
    @UniJSMethod
    public void onEnableScreenshot() {
        ((Activity) mUniSDKInstance.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * With FLAG_SECURE set, Android blocks screenshots of the window and shows it blank in screen
     * recordings.
     */
    @UniJSMethod
    public void onDisableScreenshot() {
        ((Activity) mUniSDKInstance.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @UniJSMethod
    public void onStartScreenshotListenActivity() {
        // Starts the activity from the instance context with no extra intent flags.
        mUniSDKInstance.getContext().startActivity(new Intent(mUniSDKInstance.getContext(), ScreenshotActivity.class));
    }

    @Override
    public void destroy() {
        // Unregisters only when a listener field is set, removing the listener and then calling
        // onRemoveListener, the same order onStopListenScreenshot uses.
        ScreenShotHelper screenShotHelper = getScreenShotHelper();
        if (onScreenShotListener != null) {
            screenShotHelper.onRemoveScreenShotListener(onScreenShotListener);
            screenShotHelper.onRemoveListener();
        }
    }

    /**
     * Runs off the UI thread and returns its JSONObject straight to the JS caller; a listener is
     * created and registered only when onAddListen returns true, otherwise the result carries code
     * 400.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject onStartListenScreenshot(JSCallback onStartListenScreenshotCallback) {
        JSONObject retJson = new JSONObject();
        ScreenShotHelper screenShotHelper = getScreenShotHelper();
        // Stored before registration because the listener lambda reads this field on every event.
        this.onStartListenScreenshotCallback = onStartListenScreenshotCallback;
        boolean isSuccess = screenShotHelper.onAddListen();
        if (isSuccess) {
            // A non-null e yields code 500 with the exception message under "err"; otherwise code
            // 200 with the path under data.imgPath.
            onScreenShotListener = (imgPath, e) -> {
                JSONObject ret = new JSONObject();
                if (e != null) {
                    ret.put("success", false);
                    ret.put("code", 500);
                    ret.put("msg", "查询出错!");
                    ret.put("err", e.getMessage());
                } else {
                    JSONObject data = new JSONObject();
                    data.put("imgPath", imgPath);
                    ret.put("success", true);
                    ret.put("code", 200);
                    ret.put("msg", "屏幕截图成功!");
                    ret.put("data", data);
                }

                if (this.onStartListenScreenshotCallback != null){
                    // invokeAndKeepAlive keeps the JS callback usable, so it fires for each later
                    // screenshot rather than only once.
                    onStartListenScreenshotCallback.invokeAndKeepAlive(ret);
                }
                // Fires the global event whether or not a callback was supplied.
                mUniSDKInstance.fireGlobalEventCallback("onScreenshot",ret);
                Log.w(TAG, "onStartListenScreenshot: 截屏回调: " + ret);
            };
            screenShotHelper.onSetScreenShotListener(onScreenShotListener);
            retJson.put("success", true);
            retJson.put("code", 200);
            retJson.put("msg", "监听屏幕截图成功");
        } else {
            retJson.put("success", false);
            retJson.put("code", 400);
            retJson.put("msg", "禁止重复添加截屏事件!");
        }
        Log.w(TAG, "onStartListenScreenshot: " + retJson);
        return retJson;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject onStopListenScreenshot() {
        JSONObject retJson = new JSONObject();
        // A null listener means nothing is being listened to; the helper is not touched and code
        // 400 is returned.
        if (onScreenShotListener != null) {
            ScreenShotHelper screenShotHelper = getScreenShotHelper();
            screenShotHelper.onRemoveScreenShotListener(onScreenShotListener);
            // Clearing the field means destroy skips removal and a later start builds a fresh
            // listener.
            onScreenShotListener = null;
            retJson.put("success", true);
            retJson.put("code", 200);
            retJson.put("msg", "停止监听截屏成功!");
            screenShotHelper.onRemoveListener();
        } else {
            retJson.put("success", false);
            retJson.put("code", 400);
            retJson.put("msg", "未监听截屏事件!");
        }
        return retJson;
    }

    private ScreenShotHelper getScreenShotHelper() {
        // The helper is looked up on each call from the Application context instead of being
        // cached in a field.
        return ScreenShotHelper.get((Application) mUniSDKInstance.getContext().getApplicationContext());
    }


    /**
     * Non-null only between a successful start and a stop; stop and destroy check this field.
     */
    private ScreenShotHelper.OnScreenShotListener onScreenShotListener;
    /**
     * Set on every start call, even when onAddListen returns false.
     */
    private JSCallback onStartListenScreenshotCallback;
}
