/*
 * Holds the fixed identity values for this channel implementation: its name, the version of the
 * implementation, and a test flag.
 */
package com.brineria.channel_googleplay;

public class ChannelSDKConst {
    public static final String ChannelName = "googleplay";  //渠道名称
    public static final String ChannelVersion = "0.1";		//渠道SDK实现的版本号
    public static final boolean ForceTest = false;
}
