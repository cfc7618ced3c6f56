/*
 * Holds a billing response code and a readable message built from it, with constants for error
 * codes. Code 0 is success and any other value is failure.
 */
package ait.com.webapplib.iab;

import java.io.Serializable;

public class IabResult implements Serializable {
	private static final long serialVersionUID = -3536845180204738824L;
	public static final int USER_CANCELLED_ERROR_CODE = 1;
	public static final int ITEM_ALREADY_OWNED_ERROR_CODE = 7;
	public static final int ILLEGAL_ERROR_CODE = 1003;
	public static final int DELIVER_ITEM_FAIL_ERROR_CODE = 1001;
	public static final int VERIFY_ITEM_FAIL_ERROR_CODE = 1002;
	public static final int MISSING_REQUIRED_DEVELOPER_PAYLOAD = 1004;
	public static final int ITEM_DELIVERED_BUT_CONSUME_FAIL = -101011;

	String mMessage;
	int mResponse;

	public IabResult(int response, String message) {
		mResponse = response;
		// A null or blank message becomes the response description alone. Otherwise the
		// description is appended, for example "Timeout" becomes "Timeout (response: " plus the
		// description plus ")".
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		} else {
			mMessage = message + " (response: "
					+ IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: code=" + mResponse + "; msg=" + getMessage();
	}
}
