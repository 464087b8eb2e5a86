package com.valretix.common.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class ResourceUtil {
    /** The Drawable of an image in the app's assets, or null when there is none. */
    public static Drawable getResource(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            // createFromStream returns null for data it cannot decode, so callers get null in that
            // case as well.
            return Drawable.createFromStream(in, fileName);
        } catch (Exception e) {
            LogUtil.e("ValretixAds_Resource", "no asset " + fileName + ": " + e);
            // Any failure, not only a missing asset, gives null and one error line.
            return null;
        }
    }
}
