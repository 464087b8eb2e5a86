/*
 * Adapts the shared game-center channel base to an in-app billing store, reporting a fixed name
 * and version and building its billing objects lazily. Initalize runs once and records the parent
 * store manager, which from then on supplies the current activity and intent. It then creates the
 * payment controller and, only after that, the Billing instance. To build Billing, the purchase
 * configuration is read from a binary file through BinReader, and its LCKey is handed to the
 * library as the public key. Both the configuration and the Billing object are cached in fields
 * after first use. The activity lifecycle callbacks only log, except onDestroy, which disposes the
 * payment controller.
 */
package com.brineria.channel_googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.channel_googleplay.data.BinReader;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.utility.GLog;

import org.solovyev.android.checkout.Billing;

public class ChannelSDK_googleplay extends BaseGameCenterChannel {
	
	public static final String DEBUG_TAG = "ChannelSDK_googleplay";

	/**
	 * 父级的ChannelStoreManager，针对商店的操作通过它来进行。
	 */
	private ChannelStoreManager parentStoreManager; 

	// 当前Activity的引用
	private Activity mActivity;
	// 当前Activity的Application环境的引用。
	Context mApplicationContext;
	boolean isInitalized = false;
	private PaymentController mPaymentController;
	private AppIapConfig mConfig = null;
	private Billing mBilling;

	/** 初始化一些参数 */
	@Override
	public void Initalize(ChannelStoreManager parentStoreManager) 
	{
		// A second call keeps the first parent manager and controller, so nothing is rebuilt.
		if (isInitalized) 
		{
			// 已经初始化过则直接返回
			return;
		}
		
		GLog.Log(DEBUG_TAG, "Initalize " + DEBUG_TAG);
		isInitalized = true;
		this.parentStoreManager = parentStoreManager;       // 从参数中记录下，父级的StoreManager，以后通信时需要用到。
		// Requires the parent manager to already have a current activity, which is read through
		// the manager stored on the line above.
		this.mApplicationContext = getCurrentActivity().getApplicationContext();
		mPaymentController = new PaymentController(this);

		GLog.Log(DEBUG_TAG, "init PaymentController");
		mActivity = getCurrentActivity();
		// Must follow the controller's creation, because createBilling and getConfig reach the
		// activity through mPaymentController.
		mBilling = getBilling();
	}

	private Billing createBilling()
	{
		mConfig = getConfig();
		mBilling = new Billing(mPaymentController.getActivity().getApplicationContext(), new Billing.DefaultConfiguration() {
			@Override
			public String getPublicKey() {
				// Called by the library whenever it needs the key, and returns LCKey from the
				// configuration held in mConfig.
				return mConfig.LCKey;
			}
		});
		return mBilling;
	}

	public AppIapConfig getConfig()
	{
		// The file is parsed only on the first call and later calls return the same object. If the
		// reader yields null, mConfig stays null and the file is read again on the next call.
		if(mConfig == null)
		{
			BinReader binReader  = new BinReader();
			binReader.readBinary(mPaymentController.getActivity(), BinReader.fileName);
			mConfig = binReader.getConfig();
		}
		return mConfig;
	}
	public Billing getBilling()
	{
		if(mBilling == null)
		{
			createBilling();
		}
		return mBilling;
	}

	public AppIapConfig getIapConfig()
	{
		return getConfig();
	}
	
	@Override
	public Intent getIntent() 
	{
		// Returns null instead of failing when the parent manager has no current activity.
		if (parentStoreManager.getCurrentActivity() != null)
			return parentStoreManager.getCurrentActivity().getIntent();
		else
			return null;
	}
	
	@Override
	public Activity getCurrentActivity() 
	{
		return parentStoreManager.getCurrentActivity();
	}

	@Override
	public BasePaymentController getPaymentController() {
		// Builds the controller on demand if called before Initalize. Initalize itself always
		// creates a new one and replaces any controller made here.
		if (mPaymentController == null) 
			mPaymentController = new PaymentController(this);
		return mPaymentController;
	}

	@Override
	public void SetEnvironment() {
		mPaymentController.SetEnvironment();
	}
	
	@Override
	public boolean isSandboxEnabled() {
		return parentStoreManager.isSandboxEnabled();
	}
	
	/** 渠道名称 */
	@Override
	public String getChannelName() {
		
		return ChannelSDKConst.ChannelName;
	}

	/** 渠道版本信息 */
	@Override
	public String getChannelVersion() {
		
		return ChannelSDKConst.ChannelVersion;
	}

	/** 此处是对相应Activity生命周期函数的调用。 */
	@Override
	public void onStart() {
		
		Log.i(DEBUG_TAG, "onStart()");
	}

	@Override
	public void onResume() {
		
		Log.i(DEBUG_TAG, "onResume()");
	}

	@Override
	public void onPause() {
		
		Log.i(DEBUG_TAG, "onPause()");
	}

	@Override
	public void onStop() {
		
		Log.i(DEBUG_TAG, "onStop()");
	}

	@Override
	public void onDestroy() {
		Log.i(DEBUG_TAG, "onDestroy()");
		try
		{
			// Any exception from disposal, including the case where no controller was ever
			// created, is printed rather than propagated out of the lifecycle callback.
			mPaymentController.dispose();
		}catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/** 此处是此类需要处理的按键。 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// 只处理返回键，其他键返回false
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Returning true marks the back key as handled without taking any action on it.
			return true;
		}

		return false;
	}

	@Override
	public void onApplicationCreate(Application paramApplication) {

	}

	@Override
	public void onCreate(Activity paramActivity, Bundle paramBundle) {

	}

	@Override
	public void onNewIntent(Intent paramIntent) {

	}
	
}
