// Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): only what this plug-in uses.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** A module without a view; the host sets its page instance after creating it. */
public abstract class UniModule {
    public UniSDKInstance mWXSDKInstance;
}
