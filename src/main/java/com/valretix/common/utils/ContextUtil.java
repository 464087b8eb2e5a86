package com.valretix.common.utils;

import android.content.Context;

public class ContextUtil {
    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, as the context is now. */
    public static int getOrientation(Context context) {
        // Reads the current configuration on every call, so the result follows rotation.
        return context.getResources().getConfiguration().orientation;
    }
}
