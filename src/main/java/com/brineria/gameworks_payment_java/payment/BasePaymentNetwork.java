package com.brineria.gameworks_payment_java.payment;

import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Talks to the payment server: each request is one JSON object POSTed off the main thread.
 */
public class BasePaymentNetwork
{
	/**
	 * When set (for example "http://127.0.0.1:8080"), replaces the scheme, host and port of every
	 * request's url.
	 */
	public static final String SERVER_PROPERTY = "gameworks.payment.server";

	protected final BasePaymentController controller;

	public BasePaymentNetwork(BasePaymentController controller)
	{
		this.controller = controller;
	}

	/**
	 * A 2xx reply gives OnSuccess with the reply's JSON fields; any other reply or an I/O error
	 * gives OnFail. Both are called on the request's own thread.
	 */
	public void SendJsonRequest(final Map<String, String> params, final String url, final INetworkEventCallback callback)
	{
		// Serialized before the thread starts, so the body reflects params as they are at call
		// time.
		final byte[] body = Utility.JsonSerialize(params, false).getBytes(StandardCharsets.UTF_8);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, String> response = new HashMap<String, String>();
				boolean success = false;
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
					// The connect and read waits each give up after 15 s, and the request then
					// goes to OnFail with an "error" field.
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					// Streamed, so that the connection never sends the request a second time by itself.
					connection.setFixedLengthStreamingMode(body.length);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					try (OutputStream out = connection.getOutputStream())
					{
						out.write(body);
					}
					int code = connection.getResponseCode();
					// Only 2xx counts as success. The reply body is still read on failure, so
					// OnFail gets the server's JSON fields too.
					success = code >= 200 && code < 300;
					InputStream in = success ? connection.getInputStream() : connection.getErrorStream();
					response.putAll(jsonFields(in));
					connection.disconnect();
				}
				catch (Exception e)
				{
					GLog.LogError("SendJsonRequest " + url + " failed: " + e);
					// On an exception, OnFail gets only this field, holding the exception's text.
					response.put("error", String.valueOf(e));
				}
				if (success)
					callback.OnSuccess(response);
				else
					callback.OnFail(response);
			}
		}).start();
	}

	private static String serverUrl(String url) throws Exception
	{
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty())
			return url;
		return server.replaceAll("/+$", "") + new URL(url).getFile();
	}

	private static Map<String, String> jsonFields(InputStream in)
	{
		Map<String, String> fields = new HashMap<String, String>();
		if (in == null)
			return fields;
		// The "\A" delimiter makes the whole stream a single token. An empty body parses as "".
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A"))
		{
			JsonElement reply = JsonParser.parseString(scanner.hasNext() ? scanner.next() : "");
			// A reply that is not a JSON object yields an empty map.
			if (reply.isJsonObject())
			{
				for (Map.Entry<String, JsonElement> field : reply.getAsJsonObject().entrySet())
				{
					JsonElement value = field.getValue();
					// Strings lose their quotes, while objects and arrays stay as JSON text. For
					// example, {"a":{"b":1}} gives a = {"b":1}.
					fields.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
				}
			}
		}
		catch (Exception e)
		{
			GLog.LogWarning("reply is not JSON: " + e);
		}
		return fields;
	}
}
