package ait.com.webapplib.network;

import ait.com.webapplib.common.Utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request at a time on a background thread and can serve it from ResponseCache. Results
 * go to DataLoaderListener on that worker thread, not on the caller's thread.
 */
public class DataLoader {

	static final boolean DEBUG = true;
	
	public interface DataLoaderListener {
		public void onStart(DataLoader dl);

		public void onCompleted(DataLoader dl, boolean success, Object result);
	}

	private String loaderId;
	private volatile Thread mLoadingThread;

	private WeakReference<Context> mContext;
	private String mCurrentUrl;
	private DataLoaderListener mDataLoaderListener;
	private ResponseCache mCache;

	String mBasicAuthUser; // basic authentication user name
	String mBasicAuthPassword; // basic authentication password
	CookieStore mCookieStore;
	SSLSocketFactory mSslSocketFactory; // load if required

	private String mMockData;
	boolean useGZIP = false;
	String[] mDefaultParams = null;

	boolean mUseDefaultParams = true;

	private boolean mPaused = false;
	private boolean mCancelled = false;

	/**
	 * Creates a loader bound to the given context
	 * 
	 * @param context
	 *            to be used
	 */
	public DataLoader(Context context) {
		// Only a weak reference is kept, so the loader does not hold the context alive. The worker
		// does nothing once the context has been collected.
		this.mContext = new WeakReference<Context>(context);
		File f = context.getDir("cache", Context.MODE_PRIVATE);
		mCache = new ResponseCache(f);
	}

	public void setNetworkSettings(NetworkSettings s) {
		if (s != null) {
			mBasicAuthUser = s.getBasicAuthenUsername();
			mBasicAuthPassword = s.getBasicAuthenPassword();
			useGZIP = s.isEnableGZIP();
			SSLSettings sslSettings = s.getSslSettings();
			if (sslSettings != null) {
				mSslSocketFactory = sslSettings.getSslSocketFactory();
			}
			mDefaultParams = s.getAPIDefaultParams();
			// Default params are used only when the settings supply some. Calling
			// setUseDefaultParams later can still change this.
			setUseDefaultParams(mDefaultParams != null);
			mCookieStore = s.getCookieStore();
		}
	}

	public void setId(String loaderId){
		this.loaderId = loaderId;
	}

	public String getId(){
		return this.loaderId;
	}
	/**
	 * Get assigned Context
	 *
	 * @return context
	 */

	protected Context getContext() {
		return mContext.get();
	}

	/**
	 * To set DataLoaderListener
	 *
	 * @param l
	 *            DataLoaderListener
	 */

	public void setDataLoaderListener(DataLoaderListener l) {
		mDataLoaderListener = l;
	}

	/**
	 * Notify the listener that loading has started
	 */

	protected void postOnStartLoading() {
		if (mDataLoaderListener != null) {
			mDataLoaderListener.onStart(this);
		}
	}

	public void setResponseCacheTimeout(long timeout) {
		mCache.setCacheExpireTime(timeout);
	}

	public String getCurrentUrl() {
		return mCurrentUrl;
	}

	/**
	 * Start async data loading.
	 *
	 * @param url
	 *            to be loaded
	 * @param params
	 *            the post parameters as [key,value] pairs
	 */

	public void startLoadData(final Type resultType, final String url, final String... params) {
		startLoadData(resultType, url, true, params);
	}

	public void setUseDefaultParams(boolean flag) {
		this.mUseDefaultParams = flag;
	}

	public void startLoadData(final Type resultType, final String url,
			final boolean useResponseCache, final String... params) {
		startLoadData(resultType, url, useResponseCache, 0, params);
	}

	public void startLoadData(final Type resultType, final String url,
			final boolean useResponseCache, final long cacheExpireInterval, final String... params) {
		mCurrentUrl = url;
		// The old thread is not interrupted and keeps running. cancelLoading only wakes a delivery
		// that is waiting in postLoadingComplete, which then delivers for the newest thread alone.
		if (mLoadingThread != null && mLoadingThread.isAlive()) {
			this.cancelLoading();
		}
		mLoadingThread = new Thread("DataLoaderThread") {

			@Override
			public void run() {
				BasicNameValuePair ps[] = null;
				if (getContext() != null) {
					postOnStartLoading();

					String [] defParams = mUseDefaultParams ? mDefaultParams : null;
					int defParamLen = defParams == null? 0 : defParams.length;
					if (params != null) {
						// Params are flat key,value pairs, so the combined count must be even. An
						// odd count throws at i + 1. For example, 2 default strings plus 4 call
						// strings give 3 pairs.
						ps = new BasicNameValuePair[ (params.length + defParamLen )/2 ];
						if (defParams != null) {
							for (int i = 0; i < defParamLen; i += 2) {
								BasicNameValuePair p = new BasicNameValuePair(defParams[i], defParams[i + 1]);
								ps[i/2] = p;
							}
						}

						// Call pairs are placed after the default pairs. With 2 default strings p0
						// is 1, so params[0] and params[1] go to ps[1].
						int p0 = defParamLen/2;
						for (int i = 0, n = params.length; i < n; i += 2) {
							BasicNameValuePair p = new BasicNameValuePair(params[i], params[i + 1]);
							ps[i/2 + p0] = p;
						}
					} else {
						if (defParams != null) {
							ps = new BasicNameValuePair[defParamLen / 2];
							for (int i = 0; i < defParamLen; i += 2) {
								BasicNameValuePair p = new BasicNameValuePair(defParams[i], defParams[i + 1]);
								ps[i/2] = p;
							}
						}
					}
					String json = null;
					if (useResponseCache) {
						Context c = mContext.get();
						if( c != null && !Utils.hasNetworkConnection(c) ){
							// no network: accept any cached response regardless of age
							json = mCache.getCachedResponse(url, Long.MAX_VALUE, (Object[]) params);
						} else {
							if( cacheExpireInterval > 0 ){
								json = mCache.getCachedResponse(url, cacheExpireInterval, (Object[]) params);
							}else {
								// A cacheExpireInterval of 0 or less uses the lookup without an
								// explicit age.
								json = mCache.getCachedResponse(url, (Object[]) params);
							}
						}
					}

					if (json == null) {// not cached
						try {
							ServiceConnection conn = new ServiceConnection(
									mBasicAuthUser, mBasicAuthPassword, useGZIP);
							conn.setSSLSock(mSslSocketFactory);
							conn.setCookieStore(mCookieStore);
							json = conn.post(url, ps);
							// The request is still sent when mock data is set. Only its response
							// is replaced.
							if (mMockData != null) {
								json = mMockData;
							}
							// processResponse delivers the result itself. A parse error is caught
							// below and reported as a failure.
							processResponse(json, resultType);
						} catch (Exception e) {
							e.printStackTrace();
							postLoadingComplete(false, null);
						}

						// Runs after delivery whether or not parsing succeeded. A stored response
						// that later fails to parse is deleted on the cached path.
						if (json != null && useResponseCache) {
							mCache.cacheResponse(url, json,
									(Object[]) params);
						}
					} else {// use cached
						if (mMockData != null) {
							json = mMockData;
						}
						try {
							processResponse(json, resultType);
						} catch (Exception e) {
							e.printStackTrace();
							// Dropping an unparsable cached response sends the next load to the
							// network.
							mCache.deleteCachedResponse(url, (Object[]) params);
							postLoadingComplete(false, null);
						}
					}
				}
			}
		};
		mCancelled = false;
		mLoadingThread.start();
	}
	/**
	 * Pausing holds back only the delivery in postLoadingComplete. The request itself keeps
	 * running.
	 */
	synchronized public void pause(){
		mPaused = true;
	}

	synchronized public void resume(){
		if( mPaused ){
			mPaused = false;
			try {
				this.notifyAll();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Process server response. The placeholder for child class to process server response and post to onLoadingComplete.
	 * 
	 * @param json the response string
	 */
	protected void processResponse(String json, Type resultType) {
		// Subclasses that override this must call postLoadingComplete themselves, or the listener
		// never hears back.
		Gson gson = new Gson();
		Object result = gson.fromJson(json, resultType);
		postLoadingComplete(true, result);
	}

	synchronized public void cancelLoading() {
		mCancelled = true;
		mPaused = false;
		this.notifyAll();
	}

	/**
	 * Blocks the worker thread while paused, until resume or cancelLoading wakes it. The method is
	 * synchronized because wait and notifyAll need the monitor.
	 */
	synchronized protected void postLoadingComplete(boolean success, Object result) {
		if (mDataLoaderListener != null && !mCancelled) {
			boolean pausedLogged = false;
			while(mPaused && !mCancelled){
				pausedLogged = true;
				String msg = "postLoadingComplete: (" + hashCode()
						+ ") paused. ";
				if(DEBUG) Log.d("DataLoader", msg);
				try {
					// wait releases the lock so that pause, resume and cancelLoading can run. The
					// loop checks the state again after every wake-up.
					wait();
				}catch (Exception e){
					e.printStackTrace();
					return;
				}
			}
			// A load started since is the one delivered; this thread's result is stale.
			if( !mCancelled && Thread.currentThread() == mLoadingThread ){
				if(pausedLogged && DEBUG){
					String msg = "postLoadingComplete: (" + hashCode()
							+ ") resumed.";
					Log.d("DataLoader", msg);
				}
				mDataLoaderListener.onCompleted(this, success, result);
			}

		}
	}

	public void setMockJSONData(String json) {
		this.mMockData = json;
	}

	/**
	 * Default pairs go in first and call pairs after them. A call key therefore replaces a default
	 * key with the same name, because JSONObject.put overwrites.
	 */
	private String generateJSON(Object... params) {
		if (getContext() == null) {
			return null;
		}

		String [] defParams = mUseDefaultParams ? mDefaultParams : null;
		JSONObject jso = new JSONObject();
		if (defParams != null) {
			for (int i = 0, n = defParams.length; i<n; i+=2){
				try{
					jso.put( defParams[i], defParams[i+1]);
				}catch( JSONException e){
					e.printStackTrace();
				}
			}
		}

		if (params != null) {
			for (int i = 0, n = params.length; i < n; i += 2) {
				try {
					String key = params[i].toString();
					Object val = params[i + 1];
					// Null is a JSON null. Arrays become a JSONArray element by element. Other
					// values are serialised with Gson and nested as an object, a collection as an
					// array. If that output is neither, such as a number or a string, the raw
					// value is put instead.
					if (val == null) {
						jso.put(key, JSONObject.NULL);
					} else if (val.getClass().isArray()) {
						JSONArray jsa = new JSONArray();
						for (int j = 0; j < Array.getLength(val); j++) {
							jsa.put(Array.get(val, j));
						}
						jso.put(key, jsa);
					} else {
						try {
							Gson gson = new Gson();
							JSONObject jsoVal = new JSONObject(gson.toJson(val));
							jso.put(key, jsoVal);
						} catch (JSONException e) {
							// Gson writes a collection as a JSON array
							jso.put(key, val instanceof Collection ? new JSONArray(new Gson().toJson(val)) : val);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return jso.toString();

	}

	synchronized public boolean isPaused() {
		return mPaused;
	}

	/**
	 * Start async data loading with JSONObject post
	 *
	 * @param url
	 *            to be loaded
	 * @param params
	 *            the [key,value] pairs to be posted as a JSON object
	 */

	public void startLoadData(final Type resultType, final String url,
			final boolean useResponseCache, final Object... params) {
		if (mLoadingThread != null && mLoadingThread.isAlive()) {
			this.cancelLoading();
		}
		mLoadingThread = new Thread("DataLoaderThread") {

			@Override
			public void run() {
				postOnStartLoading();

				String json = null;
				// The cache key is built from the raw params, not from this JSON body.
				String postJSON = generateJSON(params);
				if (useResponseCache) {
					// This path ignores network state and any expire interval and uses only the
					// default lookup.
					json = mCache.getCachedResponse(url, (Object[]) params);
				}

				if (json == null) {// not cached
					try {
						ServiceConnection conn = new ServiceConnection(
								mBasicAuthUser, mBasicAuthPassword, useGZIP);
						conn.setSSLSock(mSslSocketFactory);
						conn.setCookieStore(mCookieStore);
						json = conn.postJson(url, postJSON);
						if (mMockData != null) {
							json = mMockData;
						}
						processResponse(json, resultType);
					} catch (Exception e) {
						e.printStackTrace();
						postLoadingComplete(false, null);
					}

					if (json != null && useResponseCache) {
						mCache.cacheResponse(url, json,
								(Object[]) params);
					}
				} else { // cached
					if (mMockData != null) {
						json = mMockData;
					}
					try {
						processResponse(json, resultType);
					} catch (Exception e) {
						e.printStackTrace();
						mCache.deleteCachedResponse(url, (Object[]) params);
						postLoadingComplete(false, null);
					}
				}
			}
		};
		mCancelled = false;
		mLoadingThread.start();
	}

}
