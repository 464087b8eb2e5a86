/*
 * Declares what a channel's payment controller implements and keeps the channel it belongs to. In
 * the shown tests the game calls Initalize with its IPaymentCallback first, then SetEnvironment,
 * then purchases, price table and restore requests. The Send methods take the pieces that the
 * callback's comma-separated strings carry. The protected Request methods take an
 * INetworkEventCallback for server replies.
 */
package com.brineria.gameworks_payment_java.payment;

import android.app.Activity;
import android.content.Intent;

import com.brineria.gameworks_payment_java.BaseGameCenterChannel;
import com.brineria.gameworks_payment_java.IPaymentCallback;

/**
 * The payment side of a channel: purchases, price table and restore, reported to the game's
 * IPaymentCallback.
 */
public abstract class BasePaymentController
{
	/**
	 * Fixed at construction; getGameCenter hands it out so the controller can reach the channel.
	 */
	private final BaseGameCenterChannel mGameCenter;

	public BasePaymentController(BaseGameCenterChannel gameCenter)
	{
		this.mGameCenter = gameCenter;
	}

	public BaseGameCenterChannel getGameCenter()
	{
		return mGameCenter;
	}

	public abstract void Initalize(IPaymentCallback gameCallback);

	public abstract Activity getActivity();

	public abstract void SetEnvironment();

	public abstract void WxpayActivityonCreate(Activity activity, Intent intent);

	public abstract void WxpayActivityonNewIntent(Intent intent);

	public abstract void WxpayActivityonReq();

	public abstract void WxpayActivityononResp();

	public abstract void PurchaseItem(String purchaseID, String username, String cardNum, boolean consumable);

	public abstract void GetPriceTable();

	protected abstract void RequestPriceTable(INetworkEventCallback onGetPriceEvent);

	protected abstract void RequestNonConsumablesTable(INetworkEventCallback onGetPriceEvent);

	public abstract void RestorePurchase();

	public abstract String getCurrentPurchaseID();

	public abstract String GetFakeDeviceCRC();

	public abstract void SendProcessPurchase(String productID, String status, String price);

	public abstract void SendPurchaseFailed(String productID, String status);

	public abstract void SendRestore(String status);

	public abstract void SendRequestPurchase(String token, String productID, String username, String payMethod);
}
