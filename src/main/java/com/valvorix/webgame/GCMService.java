package com.valvorix.webgame;

import ait.com.webapplib.common.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's push service: registers with GCM under the app's sender id and hands the token to the
 * game server. Messages are shown by the library's GCMService.
 */
public class GCMService extends ait.com.webapplib.gcm.GCMService {

	@Override
	protected String defineGCMSenderId() {
		return Common.GCM_SENDER_ID;
	}

	@Override
	protected boolean sendGCMTokenToServer(String gcmToken) {
		WebGameApplication app = (WebGameApplication) getApplicationContext();
		try {
			String result = app.post(Common.URL_REGISTER_PUSH_TOKEN, new String[]{
					"deviceId", Utils.getUUID(this), "token", gcmToken, "os", "1"
			});
			return new JSONObject(result).getInt("error") == 0;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
