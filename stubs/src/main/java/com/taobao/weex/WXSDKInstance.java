// Stand-in for the uni-app host (not served by any registry): a page's instance, holding the
// context that the host hands in; global events are only logged.
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        // The real host passes the event on to the page's JavaScript listeners; this stub instead
        // writes one info line tagged WXSDKInstance, which the module tests read back.
        Log.i("WXSDKInstance", "fireGlobalEventCallback " + eventName + " " + params);
    }
}
