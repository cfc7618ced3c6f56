/*
 * Holds the connection options that DataLoader.setNetworkSettings copies into a loader: basic-auth
 * credentials, the GZIP flag, the socket factory taken from the SSL settings, the API default
 * parameters and the cookie store. The loader keeps references taken at that call, so reassigning
 * a field here afterwards does not reach a loader that is already configured.
 */
package ait.com.webapplib.network;

import org.apache.http.client.CookieStore;

public class NetworkSettings {
	private String basicAuthenUsername;
	private String basicAuthenPassword;
	/**
	 * GZIP stays off unless it is set explicitly.
	 */
	private boolean enableGZIP = false;
	private SSLSettings sslSettings;
	/**
	 * Flat key,value array; DataLoader pairs entries 0 and 1, 2 and 3, and so on. A non-null array
	 * turns its default parameters on, and null turns them off.
	 */
	private String[] defaultParams;
	private String[] defaultWebViewParams;
	CookieStore cookieStore;

	public String getBasicAuthenUsername() {
		return basicAuthenUsername;
	}

	public void setBasicAuthenUsername(String basicAuthenUsername) {
		this.basicAuthenUsername = basicAuthenUsername;
	}

	public String getBasicAuthenPassword() {
		return basicAuthenPassword;
	}

	public void setBasicAuthenPassword(String basicAuthenPassword) {
		this.basicAuthenPassword = basicAuthenPassword;
	}

	public boolean isEnableGZIP() {
		return enableGZIP;
	}

	public void setEnableGZIP(boolean enableGZIP) {
		this.enableGZIP = enableGZIP;
	}

	public SSLSettings getSslSettings() {
		return sslSettings;
	}

	public void setSslSettings(SSLSettings sslSettings) {
		this.sslSettings = sslSettings;
	}

	public String[] getAPIDefaultParams() {
		return defaultParams;
	}

	/**
	 *
	 * @param defaultParams
	 * 		The default API Params [key,value] pairs
	 */
	public void setAPIDefaultParams(String... defaultParams) {
		// The varargs array is stored as passed. A call with no arguments stores an empty array
		// rather than null, so DataLoader still treats default parameters as in use.
		this.defaultParams = defaultParams;
	}

	public void setWebViewDefaultParams(String... defaultParams) {
		this.defaultWebViewParams = defaultParams;
	}

	public String[] getWebViewDefaultParams() {
        return this.defaultWebViewParams;
    }

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

}
