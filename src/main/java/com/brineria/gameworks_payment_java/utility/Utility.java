/*
 * Static helpers for the payment framework: reading text assets, Base64 decoding, JSON through a
 * new Gson on each call, and a device checksum built from android.os.Build fields. The asset and
 * Base64 helpers return an empty string on failure instead of throwing.
 */
package com.brineria.gameworks_payment_java.utility;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class Utility
{
	/** The asset's text, or "" when there is no such asset. */
	public static String ReadTextFileFromAssets(Context context, String fileName)
	{
		try (InputStream in = context.getAssets().open(fileName))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// never returns 0.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			// All bytes are gathered before decoding, so a multibyte UTF-8 character split across
			// two reads still decodes.
			return out.toString("UTF-8");
		}
		catch (Exception e)
		{
			GLog.LogError("ReadTextFileFromAssets " + fileName + ": " + e);
			return "";
		}
	}

	/** The decoded text, or "" when the text isn't Base64. */
	public static String decodeBase64(String text)
	{
		try
		{
			return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	public static <T> T JsonDeserialize(String json, Class<T> type)
	{
		return new Gson().fromJson(json, type);
	}

	public static String JsonSerialize(Object object, boolean prettyPrint)
	{
		GsonBuilder builder = new GsonBuilder();
		if (prettyPrint)
			builder.setPrettyPrinting();
		return builder.create().toJson(object);
	}

	/** CRC32 of the device's identity as android.os.Build gives it. */
	public static String getDeviceCRC()
	{
		CRC32 crc = new CRC32();
		String identity = Build.MANUFACTURER + "/" + Build.BRAND + "/" + Build.MODEL + "/" + Build.DEVICE + "/" + Build.FINGERPRINT;
		crc.update(identity.getBytes(StandardCharsets.UTF_8));
		// Hex without leading zeros, then upper-cased: a CRC of 0x0000abcd gives "ABCD".
		return Long.toHexString(crc.getValue()).toUpperCase();
	}

	public static String GetFakeDeviceCRC()
	{
		return getDeviceCRC();
	}
}
