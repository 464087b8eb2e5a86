/*
 * Constants naming the Play Store package and the intent action for binding its billing service.
 */
package com.brineria.channel_googleplay.payment;

public class IabConsts
{
	public static final String VENDING_PACKAGENAME = "com.android.vending";
	public static final String VENDING_BINDING_SERVICE = "com.android.vending.billing.InAppBillingService.BIND";
}
