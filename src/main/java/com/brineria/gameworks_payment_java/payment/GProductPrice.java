package com.brineria.gameworks_payment_java.payment;

/**
 * One product of the price table, serialized to JSON as it stands.
 */
public class GProductPrice
{
	/**
	 * The field names are the JSON keys the game receives. Gson leaves out null fields.
	 */
	public String ProductID;
	public String Price;
	public String LocalizedPrice;
	public String CurrencyType;
}
