/*
 * Runs blocking HTTP GET and POST requests over HttpURLConnection and returns the outcome as an
 * APIResult. The async variants run the same calls in an AsyncTask and pass the outcome to a
 * DataHandler. A call goes from executeHtml, which does the network work, to loadApiResult, which
 * parses the body with Gson into an APIResult. The authorization header and user agent are state
 * kept on the singleton from getInstance, and the async executors always call that singleton
 * rather than the receiver.
 */
package com.obviren.erc0127.manager;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obviren.erc0127.exception.NetworkException;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class MTYNetworkManager {
	/**
	 * Created lazily by the synchronized getInstance. clear() drops it, so the next getInstance
	 * builds a new manager with no authorization and no user agent.
	 */
	private static volatile MTYNetworkManager instance;
	String userAgent;

	/**
	 * The APIResult deserializer lets loadApiResult turn a JSON response body into an APIResult.
	 */
	private final Gson gson = new Gson().newBuilder()
			.registerTypeAdapter(APIResult.class, new APIResult.GsonDeserializer())
			.create();

	/**
	 * When non-null, it is added as the Authorization header on every request built by
	 * executeHtml.
	 */
	private String authorization;

	public void setUserAgent(String agent) {this.userAgent = agent;}

	public APIResult executeGetApi(String urlString) {
		return executeGetApi(urlString, null);
	}

	/**
	 * Only a successful transport result is parsed as an API envelope; a network failure result is
	 * returned as is.
	 */
	public APIResult executeGetApi(String urlString, Map<String, String> headerParams) {
		APIResult result = executeHtml(urlString, null, headerParams, GET);
		if (result.isSuccess()) result = loadApiResult(result);

		return result;
	}

	/**
	 * Returns the raw body string as the result data, without parsing it.
	 */
	public APIResult executeGetApiString(String urlString) {
		return executeHtml(urlString, null, null, GET);
	}

	public APIResult executePostApi(String urlString, String... params) {
		return executePostApi(urlString, null, params);
	}

	public AsyncTask asyncExecutePost(final String url, DataHandler handler, final String... params) {
		return asyncExecute(new DataExecutor() {
			@Override
			public APIResult execute() {
				return getInstance().executePostApi(url, params);
			}
		}, handler);
	}

	public AsyncTask asyncExecutePostBody(final String url, final String params, DataHandler handler) {
		return asyncExecute(new DataExecutor() {
			@Override
			public APIResult execute() {
				return getInstance().executePostBody(url, params);
			}
		}, handler);
	}

	/**
	 * doInBackground runs the executor off the main thread and onPostExecute calls the handler on
	 * it. A null result reaches the handler as an empty APIResult with ETC_ERROR. A success passes
	 * only its data payload. Any other result passes the whole APIResult, so the caller can read
	 * the error.
	 */
	public AsyncTask asyncExecute(final DataExecutor dataExecutor, final DataHandler dataHandler) {
		AsyncTask<String, Void, APIResult> asyncTask =
				new AsyncTask<String, Void, APIResult>() {
					@Override
					protected APIResult doInBackground(String... strings) {
						return dataExecutor.execute();
					}
					@Override
					protected void onPostExecute(APIResult result) {
						if (dataHandler != null) {
							if (result == null)
								dataHandler.handleData(new APIResult(), APIResult.ETC_ERROR);
							else if (result.getErrorCode() == APIResult.SUCCESS)
								dataHandler.handleData(result.getData(), result.getErrorCode());
							else
								dataHandler.handleData(result, result.getErrorCode());
						}
					}

				};
		asyncTask.execute();
		return asyncTask;
	}

	public AsyncTask asyncExecuteGetString(final String url, DataHandler handler) {
		return asyncExecute(new DataExecutor() {
			@Override
			public APIResult execute() {
				return getInstance().executeGetApiString(url);
			}
		}, handler);
	}

	public APIResult executePostBody(String urlString, String params){
		return executePostBody(urlString, params, null);
	}

	public APIResult executePostBody(String urlString, final String params, Map<String, String> headerParams){
		APIResult result = executePostHtml(urlString, params, headerParams);

		if (result.isSuccess()) result = loadApiResult(result);

		return result;
	}

	/**
	 * params are alternating keys and values, joined by loadParams into a form-encoded body.
	 */
	public APIResult executePostApi(String urlString, Map<String, String> headerParams, String... params) {
		return executePostBody(urlString, loadParams(params), headerParams);
	}

	/**
	 * User-Agent is sent only together with Authorization, so a null authorization leaves out both
	 * headers.
	 */
	private void loadAuthHeader(HttpURLConnection connection) {
		if (authorization != null) {
			connection.setRequestProperty("Authorization", authorization);
			connection.setRequestProperty("User-Agent", userAgent);
		}
	}

	/**
	 * Expects the data of a successful raw result to be the body String.
	 */
	private APIResult loadApiResult(APIResult result) {
		APIResult parsed;
		try {
			parsed = gson.fromJson((String) result.getData(), APIResult.class);
		} catch (JsonParseException e) {
			parsed = null;
		}
		// an empty or non-JSON body fails as an envelope without "error" does
		if (parsed == null) parsed = new APIResult(APIResult.ETC_ERROR, "Data error");
		// Keeps the URL recorded on the raw response, since the parsed envelope has none of its
		// own.
		parsed.setURL(result.getURL());
		return parsed;
	}

	/**
	 * Even positions are keys and are appended as they are; odd positions are URL-encoded values.
	 * For example, ["id","7","q","a b"] becomes "id=7&q=a+b". An odd count leaves the last key
	 * without "=", and an empty array gives "".
	 */
	private String loadParams(String[] params) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i<params.length; i++) {
			if (i%2 == 0) {
				if (builder.length() > 0) {
					builder.append("&");
				}
				builder.append(params[i]);
			} else {
				builder.append("=");
				try {
					builder.append(URLEncoder.encode(params[i], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return builder.toString();
	}

	public AsyncTask asyncExecutePostHTML(final String url, final String params, DataHandler handler) {
		return asyncExecute(new DataExecutor() {
			@Override
			public APIResult execute() {
				return getInstance().executePostHtml(url, params);
			}
		}, handler);
	}

	private APIResult executePostHtml(String urlString, String params) {
		return executePostHtml(urlString, params, null);
	}

	private APIResult executePostHtml(String urlString, String params, Map<String, String> headerParams) {
		return executeHtml(urlString, params, headerParams, POST);
	}

	/**
	 * Custom headers are set after the auth header, so a map entry with the same name replaces it.
	 * Any IOException, including a connect timeout after 3000 ms, becomes a NetworkException
	 * result.
	 */
	private APIResult executeHtml(String urlString, String params, Map<String, String> headerParams, String method) {
		APIResult result;
		try {
			URL url = new URL(urlString);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(3000);
			connection.setRequestMethod(method);
			if (method.equals(POST))
				connection.setDoOutput(true);
			connection.setDoInput(true);
			loadAuthHeader(connection);
			if (headerParams != null) {
				for (Map.Entry<String, String> param : headerParams.entrySet()) {
					connection.setRequestProperty(param.getKey(), param.getValue());
				}
			}
			connection.connect();
			// The body is written only for a POST with non-empty params, using the platform
			// default charset.
			if (method.equals(POST) && params != null && params.length() > 0)
				connection.getOutputStream().write(params.getBytes());

			// Only status 200 counts as success; any other code, including other 2xx codes, gives
			// a generic network error result.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = new APIResult(APIResult.SUCCESS, "OK");
				InputStream inputStream = connection.getInputStream();
				String string = StringUtil.getStringFromInputStream(inputStream);
				connection.connect();
				result.setData(string);
				result.setURL(connection.getURL().toString());
			} else {
				result = new APIResult(new NetworkException("Network connection error." , null));
			}
			connection.disconnect();
		} catch (IOException e) {
			result = new APIResult(new NetworkException(e));
		}
		return result;
	}

	public void clear() {
		instance = null;
	}

	public static synchronized MTYNetworkManager getInstance() {
		if (instance == null) {
			instance = new MTYNetworkManager();
		}
		return instance;
	}

	public static final String GET = "GET";
	public static final String POST = "POST";

	public enum NetworkManagerEnvironment {DEV, REAL}

	public interface DataExecutor {
		APIResult execute();
	}

	public interface DataHandler {
		void handleData(Object result, int status);
	}

	public void setAuthorization(String authorization) {
		this.authorization = authorization;
	}
}
