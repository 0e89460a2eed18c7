// Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): only what this plug-in uses.
package io.dcloud.feature.uniapp.bridge;

/** Answers a JavaScript call: the data goes back to the page. */
public interface UniJSCallback {
    void invoke(Object data);
}
