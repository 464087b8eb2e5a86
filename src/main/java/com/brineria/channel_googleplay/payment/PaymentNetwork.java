/*
 * Reports completed Google Play purchases to the payment server. SendRespToServer starts with the
 * retry count. internal_sendRespToServer verifies the purchase signature, builds request fields
 * from the game center, the device and the purchase, and posts them through the base class's JSON
 * request. Each failure re-sends with one fewer retry left, and once the count is spent the
 * caller's failure callback runs.
 */
package com.brineria.channel_googleplay.payment;

import android.support.annotation.NonNull;

import com.brineria.gameworks_payment_java.payment.BasePaymentNetwork;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.solovyev.android.checkout.DefaultPurchaseVerifier;
import org.solovyev.android.checkout.Purchase;

/**
 * Network class for Payment Network operations.
 */
public class PaymentNetwork extends BasePaymentNetwork
{
	private PaymentController baseController;

	public PaymentNetwork(PaymentController baseController)
	{
		super(baseController);
		
		this.baseController = baseController;
	}
	
	int retryTimes = 3;
	
	
	public void SendRespToServer(@NonNull final GProductPrice priceData, @NonNull final Purchase purchaseData, final INetworkEventCallback eventCallback)
	{
		// 失败后最多重试三次
		// Three retries after the first try means at most four requests in all; each report
		// counts its own retries.
		internal_sendRespToServer(priceData, purchaseData, eventCallback, retryTimes);
	}
	
	public void internal_sendRespToServer(@NonNull final GProductPrice priceData, @NonNull final Purchase purchaseData, final INetworkEventCallback eventCallback, final int retriesLeft)
	{
		// If the signature does not verify, nothing is sent and neither callback runs.
		if(DefaultPurchaseVerifier.verifyPurchase(baseController.getIapConfig().LCKey, purchaseData.data, purchaseData.signature))
		{
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("channel", baseController.getGameCenter().getChannelName());
			params.put("imei", Utility.getDeviceCRC());
			params.put("paymethod", "googleplay");
			params.put("bundle_id", baseController.getGameCenter().getBundleID());
			// bundle_id and package carry the same value; trade_no is the order ID, and
			// local_price is the formatted price such as "0.99".
			params.put("package", baseController.getGameCenter().getBundleID());
			params.put("purchaseid", priceData.ProductID);
			params.put("trade_no", purchaseData.orderId);
			params.put("local_price", priceData.Price);
			params.put("currency_id", priceData.CurrencyType);
			SendJsonRequest(params, "https://www.payment-notify.example/payment/notify/googleplay/", new INetworkEventCallback()
			{
				
				@Override
				public void OnSuccess(Map<String, String> response)
				{
					eventCallback.OnSuccess(response);
				}
				
				@Override
				public void OnFail(Map<String, String> response)
				{
					// With a start of 3, retriesLeft goes 3, 2, 1, 0; only a failure at 0 reaches
					// the caller, with the last response.
					if(retriesLeft > 0)
					{
						//重新发送。
						internal_sendRespToServer(priceData, purchaseData, eventCallback, retriesLeft - 1);
					}
					else
					{
						eventCallback.OnFail(response);
					}
				}
			});
		}
	}
}
