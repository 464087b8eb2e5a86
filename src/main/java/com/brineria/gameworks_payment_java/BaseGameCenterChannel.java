/*
 * Defines what a store channel gives the payment framework: setup from a ChannelStoreManager, its
 * payment controller, environment and sandbox state, its name and version, and Activity and
 * Application lifecycle hooks that the game forwards to it.
 */
package com.brineria.gameworks_payment_java;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brineria.gameworks_payment_java.payment.BasePaymentController;

/**
 * A store channel of the payment framework: the game reaches the channel's store through it.
 */
public abstract class BaseGameCenterChannel
{
	public abstract void Initalize(ChannelStoreManager parentStoreManager);

	public abstract Intent getIntent();

	public abstract Activity getCurrentActivity();

	public abstract BasePaymentController getPaymentController();

	public abstract void SetEnvironment();

	public abstract boolean isSandboxEnabled();

	public abstract String getChannelName();

	public abstract String getChannelVersion();

	public abstract void onStart();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	public abstract void onApplicationCreate(Application paramApplication);

	public abstract void onCreate(Activity paramActivity, Bundle paramBundle);

	public abstract void onNewIntent(Intent paramIntent);

	/** 游戏的包名，即当前Activity的包名。 */
	public String getBundleID()
	{
		// Depends on getCurrentActivity, so the subclass must have an Activity; the payment test
		// expects bundle_id to equal that Activity's package name.
		return getCurrentActivity().getPackageName();
	}
}
