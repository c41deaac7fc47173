// Stand-in for the uni-app host (not served by any registry): a JavaScript callback.
package com.taobao.weex.bridge;

/**
 * The real interface also declares invoke(Object). With only one method here, the tests can pass a
 * lambda.
 */
public interface JSCallback {

    /** Hands data to JavaScript and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
