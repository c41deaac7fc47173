/*
 * Screen that lets the user start and stop screenshot detection through view click handlers,
 * logging each result as JSON. The observers are registered first and the listener is set
 * afterwards, and stopping runs in the reverse order.
 */
package com.fendetra.super_screenshot;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.yoouu.screenshot_listen.R;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;

public class ScreenshotActivity extends Activity {

    String TAG = "+++++++++++++++" + ScreenshotActivity.class.getSimpleName();

    /**
     * Shared process-wide singleton, so a second instance of this Activity sees the same observers
     * and listener.
     */
    ScreenShotHelper screenShotHelper;

    private ScreenShotHelper.OnScreenShotListener onScreenShotListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screenshot);

        screenShotHelper = ScreenShotHelper.get(this.getApplication());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only if this Activity started listening. A listener set by another instance
        // is left untouched, because removal compares identity.
        if(onScreenShotListener != null) {
            screenShotHelper.onRemoveScreenShotListener(onScreenShotListener);
            screenShotHelper.onRemoveListener();
        }
    }

    public void onStartListenScreenshot(View view) {
        JSONObject resultJson = new JSONObject();
        // A false result means the observers already exist, for example from an earlier start, so
        // no listener is created and code 400 is logged.
        if (screenShotHelper.onAddListen()) {
            // Success is judged only by whether an exception was passed. On an error, imagePath
            // still carries the previous detected path.
            onScreenShotListener = (imagePath, e) -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("success", e == null);
                jsonObject.put("code", e == null ? 200 : 500);
                jsonObject.put("msg", e == null ? "屏幕截图成功!" : "查询出错!");
                jsonObject.put("data", imagePath);
                Log.w(TAG, "onStartListenScreenshot: 截屏回调" + jsonObject);
                if (e != null) {
                    LogUtils.e(e);
                }
            };
            screenShotHelper.onSetScreenShotListener(onScreenShotListener);
            resultJson.put("success", true);
            resultJson.put("code", 200);
            resultJson.put("msg", "监听屏幕截图成功");
        } else {
            resultJson.put("success", false);
            resultJson.put("code", 400);
            resultJson.put("msg", "禁止重复添加截屏事件!");
        }
        Log.w(TAG, "onStartListenScreenshot: 开始监听屏幕截图事件" + resultJson);
    }

    public void onStopListenScreenshot(View view) {
        JSONObject resultJson = new JSONObject();
        if (onScreenShotListener != null) {
            screenShotHelper.onRemoveScreenShotListener(onScreenShotListener);
            onScreenShotListener = null;
            resultJson.put("success", true);
            resultJson.put("code", 200);
            resultJson.put("msg", "停止监听截屏成功");
            // Calling this without a matching earlier onAddListen would hit a null resolver, which
            // the null check above prevents within this Activity.
            screenShotHelper.onRemoveListener();
        } else {
            resultJson.put("success", false);
            resultJson.put("code", 400);
            resultJson.put("msg", "未监听截屏事件!");
        }
        Log.w(TAG, "onStopListenScreenshot: 停止监听屏幕截图事件" + resultJson);
    }
}
