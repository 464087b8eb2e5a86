/*
 * Loads the purchase configuration from a Base64-encoded JSON asset into an AppIapConfig, and
 * keeps the existing config object when the decoded text does not start with "{".
 */
package com.brineria.channel_googleplay.data;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

public class BinReader
{
	public static final String fileName = "gpc.bin";
	
	public void readBinary(@NonNull Activity context, @NonNull String filename)
	{
		// 从Assets读取文件并进行Base64解码
		String jsonData = Utility.ReadTextFileFromAssets(context, filename);
		jsonData = Utility.decodeBase64(jsonData);
		
		// 将内容转换到存储对象中
		if (jsonData.startsWith("{"))
			config = Utility.JsonDeserialize(jsonData, AppIapConfig.class);
		else
			GLog.LogError("Error Loading binary " + filename + "not a valid format");
	}
	
	private AppIapConfig config = new AppIapConfig();
	
	public AppIapConfig getConfig()
	{
		return config;
	}
}
