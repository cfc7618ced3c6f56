package ait.com.webapplib.iab;

/**
 * A failed in-app billing call, with its result.
 */
public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
