/*
 * Wraps one app-private preferences file as a string property store. Every key and value is passed
 * through PrefCodec.encode before it is stored, and stored values are decoded on read, so the file
 * holds only encoded forms.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.utils.PrefCodec;

import java.util.HashMap;

/**
 * Stores string properties in a private preferences file of the given name. Keys and values both pass
 * through PrefCodec.
 */
public class SharedPrefUtils {

    private SharedPreferences mSharedPreferences;

    public SharedPrefUtils(Context context, String name) {
        this.mSharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getProperty(String key) {
        String skey = PrefCodec.encode(key);
        // A missing encoded key yields null, which the two-argument overload turns into its
        // default.
        if (mSharedPreferences.contains(skey)) {
            String value = mSharedPreferences.getString(skey, null);
            return value == null ? null : PrefCodec.decode(value);
        }
        return null;
    }

    public String getProperty(String key, String def) {
        String result = getProperty(key);
        return result == null ? def : result;
    }

    public void setProperty(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(PrefCodec.encode(key), PrefCodec.encode(value));
        editor.commit();
    }

    public void setProperties(HashMap<String, String> map) {
        // Each entry goes through setProperty, so every key is committed as its own separate
        // write.
        for (String key : map.keySet()) {
            setProperty(key, map.get(key));
        }
    }

    public void clearProperty(String key) {
        // Stores an encoded empty string instead of removing the entry, so the key stays present
        // and getProperty no longer returns null or the default for it.
        setProperty(key, "");
    }
}
