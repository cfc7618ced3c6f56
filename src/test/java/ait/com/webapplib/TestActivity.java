package ait.com.webapplib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ait.com.webapplib.network.DataLoader;

import android.os.Looper;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * A BaseActivity as an app on the library writes one: it loads data and keeps what comes back
 * (the result, or "failed"). Also the tests' bounded waits on the paused main looper.
 */
public class TestActivity extends BaseActivity {

	public final List<Object> results = new Vector<Object>();

	public DataLoader loader(String id) {
		return getDataLoader(id);
	}

	/** No external-link pattern, so mailto: links go to a mail app. */
	@Override
	protected String defineExternalLinkPattern() {
		return null;
	}

	@Override
	protected void onDataLoaderCompleted(DataLoader loader, boolean success, Object result) {
		results.add(success ? result : "failed");
	}

	/** Runs the main looper until done says so; fails after 5 s. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		waitFor(done, 5000);
	}

	/** Runs the main looper until done says so; fails after timeout ms. */
	public static void waitFor(Callable<Boolean> done, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	public static void waitFor(final List<?> list, final int size) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.size() >= size;
			}
		});
	}

	/** Runs the main looper for 300 ms, before checking that nothing more happened. */
	public static void settle() throws Exception {
		settle(300);
	}

	/** Runs the main looper for about the given ms. */
	public static void settle(int ms) throws Exception {
		for (int i = 0; i < ms / 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
