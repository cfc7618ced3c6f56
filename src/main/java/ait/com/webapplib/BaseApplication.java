package ait.com.webapplib;

import ait.com.webapplib.network.NetworkSettings;
import ait.com.webapplib.network.ServiceConnection;

import android.app.Application;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {

	private NetworkSettings networkSettings;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set once per process. The request helpers below use it without a null check.
		networkSettings = defineNetworkSettings();
	}
	
	protected NetworkSettings defineNetworkSettings() {
		return new NetworkSettings();
	}
	
	public NetworkSettings getNetworkSettings() {
		return networkSettings;
	}
	
	
	public ServiceConnection getServiceConnection() {
		NetworkSettings settings = getNetworkSettings();
		
		ServiceConnection conn = new ServiceConnection(settings.getBasicAuthenUsername(), settings.getBasicAuthenPassword(),
				settings.isEnableGZIP());
		conn.setCookieStore(settings.getCookieStore());
		conn.setSSLSock(settings.getSslSettings() != null ? settings.getSslSettings().getSslSocketFactory() : null);
		
		return conn;
	}
	
	public String post(String url, String...params) throws IOException {
		ServiceConnection conn = getServiceConnection();
		return conn.post(url, buildParams(params));
	}

	/**
	 * Java picks the String... overload when every argument is a String. Any non-String argument
	 * selects this JSON body instead.
	 */
	public String post(String url, Object...params) throws IOException {
		ServiceConnection conn = getServiceConnection();
		return conn.postJson(url, buildJSONParams(params));
	}

	protected String buildJSONParams(Object...params) {

		NetworkSettings settings = getNetworkSettings();
		String[] defaultParams = settings.getAPIDefaultParams();
		
		JSONObject jso = new JSONObject();

		// Defaults go in first, so a caller key with the same name replaces the default.
		if (defaultParams != null) {
			int n = defaultParams.length;
			for (int i = 0; i < n; i += 2) {
				try {
					jso.put(defaultParams[i], defaultParams[i + 1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (params != null) {
			Gson gson = new Gson();
			int n = params.length;
			// Params are key/value pairs, and keys use toString. Null is a JSON null. Arrays become a
			// JSONArray element by element. Other values go through Gson and are put as a
			// JSONObject, a collection as a JSONArray, or put raw when the JSON is neither. Example: ("id", 5, "tags", new int[]{1,2}) gives
			// {"id":5,"tags":[1,2]} plus the defaults.
			for (int i = 0; i < n; i += 2) {
				try {
					String key = params[i].toString();
					Object val = params[i + 1];
					
					if (val == null) {
						jso.put(key, JSONObject.NULL);

					} else if (val.getClass().isArray()){
						JSONArray jsa = new JSONArray();
						for (int j = 0; j < Array.getLength(val); j++) {
							jsa.put(Array.get(val, j));
						}
						jso.put(key, jsa);
						
					} else {
						
						try {
							JSONObject jsoVal = new JSONObject(gson.toJson(val));
							jso.put(key, jsoVal);
						} catch (JSONException ex) {
							// Gson writes a collection as a JSON array
							jso.put(key, val instanceof Collection ? new JSONArray(gson.toJson(val)) : val);
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return jso.toString();
	}

	protected ArrayList<BasicNameValuePair> buildParams(String... params) {
		NetworkSettings settings = getNetworkSettings();
		String[] defParams = settings.getAPIDefaultParams();
		
		int defParamLength = defParams == null ? 0 : defParams.length;

		ArrayList<BasicNameValuePair> ps = new ArrayList<BasicNameValuePair>();

		// Defaults come first. A duplicate key from the caller is added as a second pair, not
		// replaced.
		if (defParams != null) {
			for (int i = 0; i < defParamLength; i += 2) {
				BasicNameValuePair p = new BasicNameValuePair(defParams[i],
						defParams[i + 1]);
				ps.add(p);
			}
		}

		if (params != null) {
			int n = params.length;
			// Pairs are read two at a time; an odd count throws on the last key.
			for (int i = 0; i < n; i += 2) {
				BasicNameValuePair p = new BasicNameValuePair(params[i],
						params[i + 1]);
				ps.add(p);
			}
		}

		return ps;
	}

}
