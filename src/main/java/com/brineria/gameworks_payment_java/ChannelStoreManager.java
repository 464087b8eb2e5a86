package com.brineria.gameworks_payment_java;

import android.app.Activity;

/**
 * Holds what the game hands the channels: its current Activity and whether the store runs in
 * sandbox mode.
 */
public class ChannelStoreManager
{
	/**
	 * Both fields are final, so a new Activity or sandbox setting needs a new manager.
	 */
	private final Activity mCurrentActivity;
	private final boolean mSandboxEnabled;

	public ChannelStoreManager(Activity currentActivity, boolean sandboxEnabled)
	{
		this.mCurrentActivity = currentActivity;
		this.mSandboxEnabled = sandboxEnabled;
	}

	public Activity getCurrentActivity()
	{
		return mCurrentActivity;
	}

	public boolean isSandboxEnabled()
	{
		return mSandboxEnabled;
	}
}
