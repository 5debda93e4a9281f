/*
 * Keeps string lists in the app's default SharedPreferences, one JSON array per key. Reads and
 * writes are independent, so any code holding the same key shares the list.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * 文字列の一覧を SharedPreferences に JSON 配列として保存・読込します。
 */
public class PreferenceListStore {
    private final SharedPreferences preferences;

    public PreferenceListStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 保存されている一覧を返します。未保存や読めない場合は空の一覧です(null は返しません)。
     */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // The "[]" default makes a missing key parse to an empty list.
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Clears entries read before a bad element, so a partly parsed list is never returned.
            list.clear();
        }
        return list;
    }

    public void putList(String key, ArrayList<String> list) {
        // apply() writes in the background, so no success result is reported. The stored value
        // replaces the whole list.
        preferences.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
