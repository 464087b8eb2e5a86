/*
 * Copies a native ad bean's icon and image into the app's cache dir on a new thread, points the
 * bean at those files, then calls the listener on the main thread. The bean passed in is changed
 * in place, so every holder of it, NativeCacheManager included, sees the local paths once the
 * download succeeds.
 */
package com.valretix.adx.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valretix.adutil.parser.NativeAdBean;
import com.valretix.common.utils.LogUtil;
import com.valretix.listener.NativeDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Fetches a native ad's icon and image into the cache dir, so that they can be shown offline. */
public class NativeDownloadManager {
    private static final String TAG = "ValretixAds_Download";
    private static final NativeDownloadManager INSTANCE = new NativeDownloadManager();

    public static NativeDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Off the main thread, replaces the bean's iconUrl and imageUrl with the paths of their local
     * copies; the listener is called on the main thread.
     */
    public void download(final Context context, final String ourBlockId, final NativeAdBean bean, final NativeDownloadListener listener) {
        final File dir = context.getCacheDir();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean succeeded;
                try {
                    // Files are named after the block id, so a later download for the same block
                    // overwrites them; the icon goes first, and if it fails the image is not
                    // fetched.
                    String icon = fetch(bean.iconUrl, new File(dir, ourBlockId + "_icon"));
                    String image = fetch(bean.imageUrl, new File(dir, ourBlockId + "_image"));
                    // Assigned only after both fetches succeed, so a failure leaves both urls as
                    // they were, even if the icon file was already written.
                    bean.iconUrl = icon;
                    bean.imageUrl = image;
                    succeeded = true;
                } catch (Exception e) {
                    LogUtil.e(TAG, "download failed for " + ourBlockId + ": " + e);
                    succeeded = false;
                }
                final boolean done = succeeded;
                // Posting to the main looper's Handler puts the listener call on the main thread;
                // under Robolectric it runs once that looper is idled.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.onDownloadSucceeded(bean);
                        } else {
                            listener.onDownloadFailed(bean);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Accepts any scheme java.net.URL opens, file: included, and returns the absolute path of the
     * written file.
     */
    private static String fetch(String url, File file) throws Exception {
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
