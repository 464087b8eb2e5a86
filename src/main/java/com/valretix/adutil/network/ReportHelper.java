/*
 * Turns ad events into single info log lines. Callers fill a Builder and pass it to the
 * interstitial or native method, which tags the line with its kind.
 */
package com.valretix.adutil.network;

import com.valretix.common.utils.LogUtil;

/** Reports ad events, one log line an event. */
public class ReportHelper {
    public static final String TAG = "ValretixAds_Report";
    private static final ReportHelper INSTANCE = new ReportHelper();

    public static ReportHelper getInstance() {
        return INSTANCE;
    }

    public void reportInterstitial(Builder builder) {
        report("interstitial", builder);
    }

    public void reportNative(Builder builder) {
        report("native", builder);
    }

    private void report(String kind, Builder builder) {
        // A field never set prints as null, e.g. "native event=show dsp=null version=null
        // block=native_1".
        LogUtil.i(TAG, kind + " event=" + builder.eventType + " dsp=" + builder.dspId
                + " version=" + builder.dspVersion + " block=" + builder.blockId);
    }

    /**
     * Each setter returns the same Builder, so calls chain; only report reads the fields.
     */
    public static class Builder {
        private String eventType, dspId, dspVersion, blockId;

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setDspId(String dspId) {
            this.dspId = dspId;
            return this;
        }

        public Builder setDspVersion(String dspVersion) {
            this.dspVersion = dspVersion;
            return this;
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }
    }
}
