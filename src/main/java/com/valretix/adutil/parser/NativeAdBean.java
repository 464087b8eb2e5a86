package com.valretix.adutil.parser;

/** One native ad as a platform adapter hands it on. */
public class NativeAdBean {
    public String platformName;
    public String ourBlockId;
    /** The image's url, or its local file once downloaded. */
    public String iconUrl;
    /**
     * Like iconUrl, this is replaced by the local path after a download.
     */
    public String imageUrl;
    public String title;
    public String desc;
    public String clickUrl;
    public String adId;
}
