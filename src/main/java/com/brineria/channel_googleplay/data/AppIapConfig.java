/*
 * Holds the in-app purchase configuration: a key string and a map from game product IDs to product
 * entries, each pairing an ID with a store SKU and a type. Lookups work in both directions: by
 * product ID through the map key, and by SKU through a scan of every value.
 */
package com.brineria.channel_googleplay.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppIapConfig
{
	public String LCKey = "";
	
	/**
	 * Keyed by game product ID; findProductByProductID looks up by key, while SKU lookups scan the
	 * values.
	 */
	public Map<String, ProductType> Items = new HashMap<String, ProductType>();
	
	/**
	 * Collects the SKU of every entry in HashMap iteration order, which is unspecified; an empty
	 * map yields an empty list.
	 */
	public List<String> getAllSku()
	{
		ArrayList<String> allSku = new ArrayList<String>();
		
		for(Map.Entry<String, ProductType> entry : Items.entrySet())
		{
			allSku.add(entry.getValue().SKU);
		}
		
		return allSku;
	}
	
	public List<String> getAllProductID()
	{
		ArrayList<String> allProductID = new ArrayList<String>();
		
		for(Map.Entry<String, ProductType> entry : Items.entrySet())
		{
			allProductID.add(entry.getValue().ProductID);
		}
		
		return allProductID;
	}
	
	/**
	 * Returns null for any ID that is not a key, so callers must check before using the entry.
	 */
	public ProductType findProductByProductID(String productID)
	{
		if(Items.containsKey(productID))
		{
			return Items.get(productID);
		}
		else
		{
			return null;
		}
	}
	
	public String findProductIDBySKU(String sku)
	{
		for(Map.Entry<String, ProductType> entry : Items.entrySet())
		{
			ProductType pType = entry.getValue();
			// Both sides are lowercased, so "Gem_Pack" matches "gem_pack"; the first match in
			// iteration order wins. A null sku or a null stored SKU throws NullPointerException.
			if(pType.SKU.toLowerCase().equals(sku.toLowerCase()))
			{
				return pType.ProductID;
			}
		}
		
		return null;
	}
	
	public class ProductType
	{
		public ProductType(String productID, String productType, String productSKU)
		{
			this.ProductID = productID;
			this.Type = productType;
			this.SKU = productSKU;
		}
		
		/**
		 * Only the exact string "non-consumable" returns false; "consumable", any other value and
		 * other casings all count as consumable, and a null Type throws.
		 */
		public boolean IsConsumable()
		{
			if(Type.equals("consumable"))
			{
				return true;
			}
			else if(Type.equals("non-consumable"))
			{
				return false;
			}
			return true;
		}
		
		public String ProductID = "productID";
		public String Type = "consumable";
		public String SKU = "sku";
	}
}
