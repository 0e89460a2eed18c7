// Stand-in for the uni-app host SDK (io.dcloud.feature.uniapp): only what this plug-in uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

/** The page a module or component belongs to: its context, and where fired events go. */
public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> page;

    /** @param page receives each event fired on this page: its type and its data. */
    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> page) {
        this.context = context;
        this.page = page;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        page.accept(type, data);
    }
}
