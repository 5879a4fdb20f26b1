/*
 * Wraps one private SharedPreferences file named by the caller, with typed getters and setters
 * that save through apply, which writes to disk asynchronously. putObject and getPumpNames form a
 * pair: an object is written with Java serialization, Base64-encoded and stored as a string, and
 * the pump name list is read back by reversing those steps.
 */
package com.sysato.dosingpump.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.sysato.dosingpump.comman.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thin wrapper of one SharedPreferences file. Objects are stored as Base64 text of their Java
 * serialization.
 */
public class SharePreferenceUtil {
	private static final String TAG = "SharePreferenceUtil";
	private SharedPreferences sp;

	public SharePreferenceUtil(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).apply();
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void putInt(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void putBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}

	public boolean getSavePassword() {
		return sp.getBoolean(Constants.SAVE_PASSWORD, false);
	}

	public void setSavePassword(boolean save) {
		sp.edit().putBoolean(Constants.SAVE_PASSWORD, save).apply();
	}

	public void putObject(String key, Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.close();
			// Base64.DEFAULT inserts line breaks, so the text must be decoded with the same flag,
			// as getPumpNames does.
			putString(key, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
		} catch (Exception e) {
			// A failure is only logged, so whatever was stored under the key before stays as it
			// was.
			Log.e(TAG, "putObject:" + e);
		}
	}

	/**
	 * The names saved under Constants.SP_PUMP_NAME, or Pump1..Pump4 when none are saved.
	 */
	public ArrayList<String> getPumpNames() {
		String text = sp.getString(Constants.SP_PUMP_NAME, null);
		if (text != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
						Base64.decode(text, Base64.DEFAULT)));
				// The stored object must be a serialized List. Anything else throws here and ends
				// in the default names.
				List<String> list = (List<String>) ois.readObject();
				ois.close();
				// Copying gives the caller its own ArrayList to change.
				return new ArrayList<String>(list);
			} catch (Exception e) {
				Log.e(TAG, "getPumpNames:" + e);
			}
		}
		// The defaults also cover an entry that cannot be decoded, not only a missing one.
		return new ArrayList<String>(Arrays.asList("Pump1", "Pump2", "Pump3", "Pump4"));
	}
}
