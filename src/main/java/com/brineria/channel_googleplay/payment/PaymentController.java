/*
 * Connects the game's payment callbacks to Google Play billing. Initalize stores the game callback
 * and adds a headless PaymentIAPFragment to the current activity. SetEnvironment must follow
 * before any purchase, because it binds the fragment to this controller and starts the billing
 * checkout. Purchase, price-table and restore requests are forwarded to the fragment, which
 * reports back through the Send methods; these build comma-separated strings for the game
 * callback. The network helper and the fragment live in static fields, so every controller
 * instance shares them.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.content.Intent;

import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.solovyev.android.checkout.Billing;

/**
 * Controller class for Purchase actions.
 */
public class PaymentController extends BasePaymentController
{
	private boolean isGooglePlayIAPAvailable	= false;
	
	public static final String DEBUG_TAG = "PaymentController";

	public PaymentController(BaseGameCenterChannel gameCenter)
	{
		super(gameCenter);
	}
	
	private String mVkey = "";
	
	private static PaymentNetwork mPaymentNetwork;
	private static PaymentIAPFragment mPaymentIAPFragment;
	
	private Activity mActivity;
	private IPaymentCallback mGameCallback;
	private boolean isInit = false;

	/**
	 *	初始化付费系统
	 *
	 */
	@Override
	public void Initalize(IPaymentCallback gameCallback)
	{
		// Repeated calls return here, so only the first callback is kept and only one fragment is
		// added.
		if(isInit)
		{
			return;
		}
		isInit = true;
		mGameCallback = gameCallback;
		mPaymentNetwork = getPaymentNetwork();
		mActivity = getActivity();
		
		// IAP
		mPaymentIAPFragment = new PaymentIAPFragment();
		// The transaction is committed asynchronously, so the fragment is attached some time after
		// this call rather than immediately.
		mActivity.getFragmentManager().beginTransaction().add(mPaymentIAPFragment, PaymentIAPFragment.FragmentTag).commit();
	}

	/**
	 * Creates the shared helper on first use; later calls, from any instance, return the same
	 * object.
	 */
	public PaymentNetwork getPaymentNetwork()
	{
		if(mPaymentNetwork == null)
		{
			mPaymentNetwork = new PaymentNetwork(this);
		}
		return mPaymentNetwork;
	}
	
	
	/**
	 * Both getters cast the game center to ChannelSDK_googleplay, so any other channel type throws
	 * ClassCastException here.
	 */
	public Billing getBilling()
	{
		return ((ChannelSDK_googleplay)getGameCenter()).getBilling();
	}
	
	public AppIapConfig getIapConfig()
	{
		return ((ChannelSDK_googleplay)getGameCenter()).getIapConfig();
	}
	
	/**
	 * Requires Initalize first, since the fragment is created there; the flag turns true once an
	 * inventory load has finished.
	 */
	public boolean isIAPAvailable()
	{
		return mPaymentIAPFragment.isIAPConnected();
	}

	@Override
	public Activity getActivity() {
		return getGameCenter().getCurrentActivity();
	}

	/**
	 * 设置环境，在支付之前调用，将付费Fragment绑定到本控制器。
	 */
	@Override
	public void SetEnvironment() {
		GLog.Log(DEBUG_TAG, "channel_googleplay::PaymentController::SetEnvironment()");
		mPaymentIAPFragment.BindChannel(this);
	}
	
	/**
	 * 微信支付Activity跳转
	 */
	@Override
	public void WxpayActivityonCreate(Activity activity, Intent intent)

	{

	}

	/**
	 * 微信支付Activity跳转
	 */
	@Override
	public void WxpayActivityonNewIntent(Intent intent) {

	}

	/**
	 * 微信支付Activity跳转
	 */
	@Override
	public void WxpayActivityonReq() {

	}

	/**
	 * 微信支付Activity跳转
	 */
	@Override
	public void WxpayActivityononResp() {
	}

	public void dispose()
	{
	}

	@Override
	public void PurchaseItem(String purchaseID, String username, String cardNum, boolean consumable)
	{
		// The ID is recorded before the lookup, so getCurrentPurchaseID reflects it even when no
		// SKU is found. An unknown ID passes a null SKU, which the fragment reports as status
		// "4000".
		mCurrentPurchaseID = purchaseID;
		
		AppIapConfig.ProductType product = getIapConfig().findProductByProductID(purchaseID);
		mPaymentIAPFragment.purchaseProduct(purchaseID, product != null ? product.SKU : null, consumable);
	}
	
	String _cachedpriceTable = "{}";
	
	/**
	 * 请求获取物品的价格表。
	 */
	@Override
	public void GetPriceTable()
	{
		// "{}" marks an empty cache. A successful fetch stores the serialized price map, and later
		// calls answer from that cache. A failure leaves the cache empty, so the next call fetches
		// again.
		if(_cachedpriceTable.equals("{}"))
		{
			RequestPriceTable(new INetworkEventCallback()
			{
				
				@Override
				public void OnSuccess(Map<String, String> response)
				{
					String priceTable = response.get("result");
					_cachedpriceTable = priceTable;
					mGameCallback.OnPriceGetCallback(_cachedpriceTable);
				}
				
				@Override
				public void OnFail(Map<String, String> response)
				{
					mGameCallback.OnPriceGetCallback("{}");
				}
			});
		}
		else
		{
			mGameCallback.OnPriceGetCallback(_cachedpriceTable);
		}
	}
	
	@Override
	protected void RequestPriceTable(INetworkEventCallback onGetPriceEvent)
	{
		mPaymentIAPFragment.requestPriceTable(onGetPriceEvent);
	}
	
	@Override
	protected void RequestNonConsumablesTable(INetworkEventCallback onGetPriceEvent)
	{
		// Answers synchronously from the ownership flags of the last inventory load, as JSON
		// mapping product ID to "true" or "false"; before any load has completed it fails with
		// "{}".
		if(mPaymentIAPFragment.isIAPConnected())
		{
			final String priceTable = mPaymentIAPFragment.getRestorePurchases();
			onGetPriceEvent.OnSuccess(new HashMap<String, String>()
			{
				{
					put("result", priceTable);
				}
			});
		}
		else
		{
			onGetPriceEvent.OnFail(new HashMap<String, String>()
			{
				{
					put("result", "{}");
				}
			});
		}
	}
	
	/**
	 * 请求恢复付费
	 */
	@Override
	public void RestorePurchase()
	{
		// Both outcomes reach the game through OnRestoreCallback; a failure arrives as "{}" rather
		// than as a separate error.
		RequestNonConsumablesTable(new INetworkEventCallback()
		{
			@Override
			public void OnSuccess(Map<String, String> response)
			{
				String priceTable = response.get("result");
				SendRestore(priceTable);
			}
			
			@Override
			public void OnFail(Map<String, String> response)
			{
				SendRestore("{}");
			}
		});
	}
	
	private String mCurrentPurchaseID;
	
	private String mCurrentTradeNo;
	
	@Override
	public String getCurrentPurchaseID()
	{
		return this.mCurrentPurchaseID;
	}
	
	public String getCurrentTradeNo()
	{
		return this.mCurrentTradeNo;
	}

	public void setCurrentTradeNo(String paramString)
	{
		this.mCurrentTradeNo = paramString;
	}
	
	/**
	 * 获得当前设备的CRC码。
	 */
	@Override
	public String GetFakeDeviceCRC()
	{
		return Utility.GetFakeDeviceCRC();
	}
	
	@Override
	public void SendProcessPurchase(String productID, String status, String price)
	{
		// Builds "productID,status,price," with a trailing comma; for example ("gem_100", "9000",
		// "X1") gives "gem_100,9000,X1,". The fragment passes the order ID in the price position.
		String param = productID + "," + status + "," + price + ",";
		
		if (param == null)
			param = "";
		if (mGameCallback != null)
			mGameCallback.OnProcessPurchaseCallback(param);
		else
			GLog.LogError(DEBUG_TAG, "IPaymentCallback is null, can't execute OnProcessPurchaseCallback");
	}
	
	@Override
	public void SendPurchaseFailed(String productID, String status)
	{
		// Produces "productID,status", for example "gem_100,4000".
		String param = productID + "," + status;
		if (param == null)
			param = "";
		if (mGameCallback != null)
			mGameCallback.OnPurchaseFailedCallback(param);
		else
			GLog.LogError(DEBUG_TAG, "IPaymentCallback is null, can't execute OnPurchaseFailedCallback");
		
	}

	@Override
	public void SendRestore(String status)
	{
		if (mGameCallback != null)
			mGameCallback.OnRestoreCallback(status);
		else
			GLog.LogError(DEBUG_TAG, "IPaymentCallback is null, can't execute OnRestoreCallback");
	}

	@Override
	public void SendRequestPurchase(String token, String productID,	String username, String payMethod)
	{
		// The token is stored before the callback runs, so getCurrentTradeNo already returns it
		// during the notification. For example ("X1", "gem_100", "0.99", "googleplay") becomes
		// "X1,gem_100,0.99,googleplay".
		setCurrentTradeNo(token);
		String str = token + "," + productID + "," + username + "," + payMethod;
		if (mGameCallback != null)
			mGameCallback.OnRequestPurchaseCallback(str);
		else
			GLog.LogError(DEBUG_TAG, "IPaymentCallback is null, can't execute OnRequestPurchaseCallback");
	}
}
