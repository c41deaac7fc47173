// Stand-in for the uni-app host (not served by any registry): only the members this module uses.
package com.taobao.weex;

public class WXSDKEngine {

    /** A module that the host tells when its page closes. */
    public abstract static class DestroyableModule {

        /** The page's instance, set by the host when it creates the module. */
        public WXSDKInstance mUniSDKInstance;

        public abstract void destroy();
    }
}
