/*
 * Wraps android.util.Log: warnings and errors go to Log.w and Log.e, everything else to Log.d.
 */
package com.brineria.gameworks_payment_java.utility;

/**
 * The payment framework's log, written to android.util.Log.
 */
public class GLog
{
	/**
	 * Used by every overload that takes no tag.
	 */
	public static final String TAG = "GameWorksPayment";

	public static void Log(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}

	public static void Log(String msg)
	{
		android.util.Log.d(TAG, msg);
	}

	public static void LogWarning(String msg)
	{
		android.util.Log.w(TAG, msg);
	}

	public static void LogError(String msg)
	{
		android.util.Log.e(TAG, msg);
	}

	public static void LogError(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}
}
