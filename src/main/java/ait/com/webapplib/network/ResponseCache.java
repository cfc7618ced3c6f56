/*
 * Stores response text as UTF-8 files in one folder, naming each file by the SHA-256 hex of the
 * URL and its params. A file counts as fresh while its last-modified time falls within the expire
 * time. Writing a response resets its age, and reads, writes and deletes lock the instance.
 */
package ait.com.webapplib.network;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Responses kept as files in one folder, one file for each URL and its params.
 */
public class ResponseCache {

	/**
	 * 300000 ms, which is five minutes.
	 */
	static final long DEFAULT_EXPIRE_TIME = 5 * 60 * 1000;

	private final File mDir;
	private long mExpireTime = DEFAULT_EXPIRE_TIME;

	public ResponseCache(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	public void setCacheExpireTime(long expireTime) {
		mExpireTime = expireTime;
	}

	/**
	 * The cached response younger than the set expire time, or null.
	 */
	public String getCachedResponse(String url, Object... params) {
		return getCachedResponse(url, mExpireTime, params);
	}

	/**
	 * The cached response younger than maxAge milliseconds, or null.
	 */
	public synchronized String getCachedResponse(String url, long maxAge, Object... params) {
		File f = fileFor(url, params);
		// An age at or above maxAge counts as expired, so a maxAge of 0 or less always misses; a
		// read error also returns null.
		if (!f.isFile() || System.currentTimeMillis() - f.lastModified() >= maxAge) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void cacheResponse(String url, String response, Object... params) {
		try {
			Files.write(fileFor(url, params).toPath(), response.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteCachedResponse(String url, Object... params) {
		fileFor(url, params).delete();
	}

	private File fileFor(String url, Object... params) {
		// Params enter as their deepToString text. For example, url "u" with params ("a", 1) gives
		// the key "u\n[a, 1]", which hashes to a 64-character hex name.
		String key = url + "\n" + Arrays.deepToString(params);
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
				name.append(String.format("%02x", b));
			}
			return new File(mDir, name.toString());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
