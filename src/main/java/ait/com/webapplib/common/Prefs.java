/*
 * Keeps the messaging registration ID in a private SharedPreferences file named after this class;
 * apply writes asynchronously, and the getter returns an empty string when nothing was saved.
 */
package ait.com.webapplib.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    SharedPreferences prefs;
    public Prefs(Context context){
        prefs = context.getApplicationContext().getSharedPreferences(Prefs.class.getName(), Context.MODE_PRIVATE);
    }

    public void saveGCMRegId(String gcmRegId) {
        prefs.edit().putString("gcmreg", gcmRegId).apply();
    }

    public String getGCMRegId() {
        return prefs.getString("gcmreg", "");
    }
}
