package com.brineria.gameworks_payment_java;

/**
 * Implemented by the game; the payment controller reports each result through it.
 */
public interface IPaymentCallback
{
	/** JSON map of product ID to its price. */
	void OnPriceGetCallback(String priceTable);

	/** "productID,status,price," */
	void OnProcessPurchaseCallback(String param);

	/** "productID,status" */
	void OnPurchaseFailedCallback(String param);

	/** JSON map of product ID to "true"/"false". */
	void OnRestoreCallback(String status);

	/** "token,productID,username,payMethod" */
	void OnRequestPurchaseCallback(String param);
}
