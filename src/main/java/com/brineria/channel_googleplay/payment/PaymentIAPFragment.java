/*
 * Runs Google Play billing through the Checkout library inside a headless fragment. BindChannel
 * links it to a PaymentController and, on the UI thread, starts a UI checkout and loads the
 * inventory for every configured SKU. Each inventory load refills a price map and an ownership map
 * keyed by game product ID. purchaseProduct either consumes a purchase that is still pending or
 * starts the purchase flow. The purchase listener verifies the signature, consumes consumables,
 * reports to the controller and sends the purchase to the payment server.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.DefaultPurchaseVerifier;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.IntentStarter;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.UiCheckout;

public class PaymentIAPFragment extends Fragment
{
	public static final String FragmentTag = "GooglePaymentIAPFragment";
	
	private PaymentController parentController;
	
	/**
	 * Set once any inventory load finishes, even when billing is unsupported, so it means "loaded"
	 * rather than "able to purchase".
	 */
	private boolean isIAPReady = false;
	
	public boolean isIAPConnected()
	{
		return isIAPReady;
	}
	
	private String mVkey = "";
	
	private UiCheckout mCheckout;

	// [START mInventory declaration] 物品列表
	private Inventory mInventory;

	private InventoryCallback mInventoryCallback;

	// [END mInventory declaration]

	@NonNull
	private Inventory.Product mProduct = Inventory.Products.empty().get(ProductTypes.IN_APP);
	
	/**
	 * Holds the ID from the latest purchaseProduct call; the purchase listener reports signature
	 * failures and errors under this ID.
	 */
	private String mProductID;
	
	/**
	 * Maps product ID to price. Each load overwrites entries but never removes them, and
	 * getPriceTable serializes this map.
	 */
	Map<String, GProductPrice> productPriceMap = new HashMap<String, GProductPrice>();
	
	private Map<String, GProductPrice> getProductPriceMap()
	{
		return this.productPriceMap;
	}
	
	/**
	 * Maps product ID to "true" or "false" ownership, as serialized by getRestorePurchases.
	 */
	Map<String, String> nonConsumables = new HashMap<String, String>();
	
	// [START constructor]
	public PaymentIAPFragment()
	{
	}

	// [END constructor]

	// [START onAttach]
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}
	// [END onAttach]

	// [START onCreate]
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// [END onCreate]

	// [START onDestroy]
	@Override
	public void onDestroy()
	{
		// mCheckout is created only in BindChannel, so this and onActivityResult need binding to
		// have happened first.
		mCheckout.stop();
		super.onDestroy();
	}
	
	// [END onDestroy]

	// [START onActivityResult] 回到活跃Client时，这意味着进行了付费相关操作
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passing the result on lets Checkout match the request code of a flow it started and call
		// the purchase listener.
		mCheckout.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	private PaymentController parentController(){
		return parentController;
	}
	
	private Activity getCurrentActivity()
	{
		return parentController().getActivity();
	}
	
	public void BindChannel(final PaymentController ctrl)
	{
		this.parentController = ctrl;
		Activity activity = ctrl.getActivity();
		// The billing object and the activity are read on the caller's thread, while checkout
		// creation and the first inventory load run on the UI thread.
		final Billing billing = ctrl.getBilling();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mCheckout = Checkout.forUi(new IAPIntentStarter(PaymentIAPFragment.this), this, billing);
				mCheckout.start();
				
				// 加载初始化数据，包括商品列表数据等。
				mInventoryCallback = new InventoryCallback();
				
				reloadInventory();
			}
		});
	}

	private static class IAPIntentStarter implements IntentStarter {

		@NonNull
		private final Fragment mFragment;

		public IAPIntentStarter(@NonNull Fragment fragment) {
			this.mFragment = fragment;
		}

		@Override
		public void startForResult(@NonNull IntentSender intentSender, int requestCode, @NonNull Intent fillInIntent) throws IntentSender.SendIntentException {
			// From API 24 the sender is started through the fragment so the result comes back to
			// this fragment; older versions start it through the activity, which gets the result.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mFragment.startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0, null);
			} else {
				mFragment.getActivity().startIntentSenderForResult(intentSender, requestCode, fillInIntent, 0, 0, 0);
			}
		}
	}
	//
	// Purchase with fragments
	//

	private class InventoryCallback implements Inventory.Callback
	{
		/**
		 * Stays null for loads from BindChannel and from consumes; only requestPriceTable supplies
		 * a listener that receives the result.
		 */
		INetworkEventCallback onGetPriceEventCallback = null;
		
		public InventoryCallback()
		{
			
		}
		
		public InventoryCallback(INetworkEventCallback onGetPriceEvent)
		{
			this.onGetPriceEventCallback = onGetPriceEvent;
		}
		

		@Override
		public void onLoaded(@NonNull Inventory.Products products) {
			GLog.Log("[IAP]InventoryCallback LOADED");
			
			// Set before the support check, so unsupported billing still counts as connected.
			isIAPReady = true;
			
			Inventory.Product product = products.get(ProductTypes.IN_APP);
			if (!product.supported) {
				// billing is not supported, user can't purchase anything
				GLog.Log("[IAP]billing is not supported, user can't purchase anything.");
				// On unsupported billing both maps keep whatever an earlier load put in them.
				if(onGetPriceEventCallback != null)
				{
					onGetPriceEventCallback.OnFail(new HashMap<String, String>()
					{
						{
							put("result", "{}");
						}
					});
				}
				
				return;
			}
			
			mProduct = product;
			List<Sku> allSkus = product.getSkus();
			for(Sku sku : allSkus)
			{
				GProductPrice price = new GProductPrice();
				String skuName = sku.id.code;
				// A SKU absent from the config yields a null product ID, so its price and
				// ownership entries are stored under a null key.
				String productID = parentController().getIapConfig().findProductIDBySKU(skuName);
				price.ProductID = productID;
				// Amounts arrive in micros; for example 990000 becomes "0.99" in both
				// LocalizedPrice and Price.
				price.LocalizedPrice = convFloat(sku.detailedPrice.amount);
				price.Price = convFloat(sku.detailedPrice.amount);
				price.CurrencyType = sku.detailedPrice.currency;
				
				productPriceMap.put(price.ProductID, price);
				
				// Every returned SKU gets an entry, so the restore JSON lists each loaded product
				// as owned or not.
				if(mProduct.isPurchased(sku))
				{
					nonConsumables.put(price.ProductID, "true");
				}
				else
				{
					nonConsumables.put(price.ProductID, "false");
				}
			}
			
			GLog.Log("[IAP]Google Play IAP System Ready.");
			
			if(onGetPriceEventCallback != null)
			{
				onGetPriceEventCallback.OnSuccess(new HashMap<String, String>()
				{
					{
						put("result", getPriceTable());
					}
				});
			}
		}
	}
	
	private String getPriceTable()
	{
		return Utility.JsonSerialize(getProductPriceMap(), false);
	}
	
	public String getRestorePurchases()
	{
		return Utility.JsonSerialize(nonConsumables, false);
	}
	
	/**
	 * Runs the flow on the UI thread with no developer payload; the listener handles the outcome.
	 */
	private void purchase(final String sku)
	{
		getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RequestListener<Purchase> listener = makePurchaseRequestListener();
				mCheckout.startPurchaseFlow(ProductTypes.IN_APP, sku, null, listener);
			}
		});
	}

	private void consume(final Purchase purchase)
	{
		getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// whenReady waits for the billing connection. The consume listener reloads the
				// inventory on success and on error alike, so mProduct and the ownership flags are
				// refreshed afterwards.
				mCheckout.whenReady(new Checkout.EmptyListener()
				{
					@Override
					public void onReady(@NonNull BillingRequests requests)
					{
						requests.consume(purchase.token, makeConsumeRequestListener());
					}
				});
			}
		});
	}
	
	
	// 将以百万分之一为单位的价格转换为两位小数的字符串
	private String convFloat(long value)
	{
		// For example 1990000 / 1E06 gives 1.99, formatted as "1.99"; DecimalFormat uses the
		// default locale's decimal separator.
		float newVal = value / 1E06F;
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(newVal);
	}
	
	
	/**
	 * 购买商品请求函数，将触发付费系统的执行。
	 */
	public void purchaseProduct(String targetProductID, String productSKU, boolean consumable)
	{
		// A null SKU means the controller found no config entry, so the call reports "4000" and
		// starts no flow, leaving mProductID unchanged.
		if (productSKU == null)
		{
			GLog.LogError("[IAP]Error, SKU IS NULL" + targetProductID);
			parentController().SendPurchaseFailed(targetProductID, "4000");
			
			return;
		}
		
		mProductID = targetProductID;
		
		// Here the caller's flag decides the branch, whereas the purchase listener decides
		// consumption from the config type.
		if(consumable)
		{
			//先检查商品是否已买
			Purchase purchase = mProduct.getPurchaseInState(productSKU, Purchase.State.PURCHASED);
			// A pending purchase is consumed instead of bought again; this call then sends no
			// purchase report, only a later inventory reload.
			if(purchase != null)
			{
				// 商品已买，但一直未消耗
				consume(purchase);
			}
			else
			{
				purchase(productSKU);
			}
		}
		else
		{
			//先检查商品是否已买
			Purchase purchase = mProduct.getPurchaseInState(productSKU, Purchase.State.PURCHASED);
			// An owned non-consumable starts nothing and reports nothing to the controller.
			if(purchase == null)
			{
				purchase(productSKU);
			}
		}
	}

	/**
	 * 请求价格表的数据
	 */
	public void requestPriceTable(final INetworkEventCallback onGetPriceEvent)
	{
		// 加载初始化数据，包括商品列表数据等。
		final Inventory.Request request = Inventory.Request.create();
		// Requests all purchases plus details for every configured SKU; unlike reloadInventory,
		// the result also goes to onGetPriceEvent.
		request.loadAllPurchases();
		
		GLog.LogWarning("[IAP]requestPriceTable");
		
		List<String> allSKUs = parentController().getIapConfig().getAllSku();
		
		// 获得产品的详细价格
		request.loadSkus(ProductTypes.IN_APP, allSKUs);
		
		this.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mInventoryCallback = new InventoryCallback(onGetPriceEvent);
				mInventory = mCheckout.loadInventory(request, mInventoryCallback);
			}
		});
	}
	
	/**
	 * Builds the same request as requestPriceTable but with no listener, so results only refresh
	 * the maps; it runs after binding and after each consume.
	 */
	private void reloadInventory()
	{
		final Inventory.Request request = Inventory.Request.create();
		request.loadAllPurchases();
		
		GLog.LogWarning("[IAP]Reloading Inventory");
		
		List<String> allSKUs = parentController().getIapConfig().getAllSku();
		
		// 获得产品的详细价格
		request.loadSkus(ProductTypes.IN_APP, allSKUs);
		
		this.getCurrentActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mInventoryCallback = new InventoryCallback();
				mInventory = mCheckout.loadInventory(request, mInventoryCallback);
			}
		});
	}
	
	private RequestListener<Purchase> makePurchaseRequestListener()
	{
		return new PurchaseListener();
	}
	
	private class PurchaseListener extends EmptyRequestListener<Purchase>
	{
		@Override
		public void onSuccess(Purchase purchase)
		{
			// A failed signature check against LCKey reports "4000" and skips consuming, reporting
			// and the server call.
			if (!DefaultPurchaseVerifier.verifyPurchase(parentController().getIapConfig().LCKey, purchase.data, purchase.signature))
			{
				GLog.LogError("[IAP]Purchase signature verification failed " + mProductID);
				parentController().SendPurchaseFailed(mProductID, "4000");
				return;
			}
			
			String productID = parentController().getIapConfig().findProductIDBySKU(purchase.sku);
			// Consume runs asynchronously, so the two reports below are sent before it completes.
			// The controller receives a request callback and then a process callback with status
			// "9000", with the price string in the request's username position.
			if (parentController().getIapConfig().findProductByProductID(productID).IsConsumable())
				consume(purchase);
			parentController().SendRequestPurchase(purchase.orderId, productID, productPriceMap.get(productID).Price, "googleplay");
			parentController().SendProcessPurchase(productID, "9000", purchase.orderId);
			
			// The server report is sent only when the price map holds this product.
			GProductPrice price = getProductPriceMap().get(productID);
			if(price != null)
			{
				parentController().getPaymentNetwork().SendRespToServer(price, purchase, new INetworkEventCallback()
				{
					
					@Override
					public void OnSuccess(Map<String, String> response)
					{
						GLog.Log(String.format("Sending %s to Analystics", productID));
					}
					
					@Override
					public void OnFail(Map<String, String> response)
					{
						// 发送失败，可能是没有网络等。
					}
				});
			}
		}

		@Override
		public void onError(int response, Exception e)
		{
			// Every error response from the flow maps to the same status "4000".
			parentController().SendPurchaseFailed(mProductID, "4000");
		}
	}
	
	private <T> RequestListener<T> makeConsumeRequestListener()
	{
		return new RequestListener<T>()
		{
			@Override
			public void onSuccess(@NonNull T result)
			{
				// Reloading on both outcomes updates ownership, so a consumed item shows as not
				// purchased.
				reloadInventory();
			}

			@Override
			public void onError(int response, @NonNull Exception e) {
				reloadInventory();
			}
		};
	}
}
