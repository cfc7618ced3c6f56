package ait.com.webapplib.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP POST through HttpClient: a form or a JSON body, with basic authentication when a user
 * name is set, the cookie store, gzip when asked, and the pinned SSL factory for https.
 */
public class ServiceConnection {

	private final String mUser;
	private final String mPassword;
	private final boolean mGzip;
	private CookieStore mCookieStore;
	private SSLSocketFactory mSslSock;

	public ServiceConnection(String user, String password, boolean gzip) {
		mUser = user;
		mPassword = password;
		mGzip = gzip;
	}

	public void setCookieStore(CookieStore cookieStore) {
		mCookieStore = cookieStore;
	}

	public void setSSLSock(SSLSocketFactory sslSock) {
		mSslSock = sslSock;
	}

	/**
	 * Posts the pairs as a form; null posts an empty form.
	 */
	public String post(String url, List<? extends NameValuePair> params) throws IOException {
		List<? extends NameValuePair> ps = params == null
				? Collections.<NameValuePair>emptyList() : params;
		return execute(url, new UrlEncodedFormEntity(ps, StandardCharsets.UTF_8));
	}

	public String post(String url, BasicNameValuePair[] params) throws IOException {
		return post(url, params == null ? null : Arrays.asList(params));
	}

	public String postJson(String url, String json) throws IOException {
		return execute(url, new StringEntity(json, ContentType.APPLICATION_JSON));
	}

	/**
	 * Returns the response body; a failed request or a status outside 2xx throws.
	 */
	private String execute(String url, HttpEntity body) throws IOException {
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (!mGzip) {
			builder.disableContentCompression();
		}
		if (mCookieStore != null) {
			builder.setDefaultCookieStore(mCookieStore);
		}
		builder.setSSLSocketFactory(layered(mSslSock != null ? mSslSock : SSLSocketFactory.getSocketFactory()));

		HttpPost post = new HttpPost(url);
		post.setEntity(body);
		if (mUser != null && mUser.length() > 0) {
			String credentials = mUser + ":" + (mPassword == null ? "" : mPassword);
			post.addHeader("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}

		try (CloseableHttpClient client = builder.build();
			 CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status < 200 || status >= 300) {
				throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
			}
			return text;
		}
	}

	/**
	 * Android has its own older copies of a few org.apache.http.conn.ssl classes, which HttpClient's
	 * default https factory fails against (NoSuchFieldError). So https goes through the
	 * SSLSocketFactory's createSocket(socket, host, port, autoClose), which both copies have.
	 */
	private static LayeredConnectionSocketFactory layered(final SSLSocketFactory ssl) {
		return new LayeredConnectionSocketFactory() {
			@Override
			public Socket createSocket(HttpContext context) {
				return new Socket();
			}

			@Override
			public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
					InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpContext context)
					throws IOException {
				if (localAddress != null) {
					socket.bind(localAddress);
				}
				socket.connect(remoteAddress, connectTimeout);
				return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
			}

			@Override
			public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
					throws IOException {
				return ssl.createSocket(socket, target, port, true);
			}
		};
	}
}
