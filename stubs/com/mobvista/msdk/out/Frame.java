/*
 * Stand-in for the Mobvista ad SDK's Frame (the SDK is not served here): a group of campaigns,
 * which this stand-in never loads.
 */
package com.mobvista.msdk.out;

public class Frame {
}
