package bd.org.qm.speech.utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Conversions between string arrays and JSON arrays for the models' stored JSON.
 */
public class JsonUtils {

    /**
     * A null array gives an empty JSON array, so the key is still written and read back.
     */
    public static JSONArray toJSONArray(String[] strings) {
        JSONArray array = new JSONArray();
        if (strings != null) {
            for (String string : strings) {
                array.put(string);
            }
        }
        return array;
    }

    public static String[] toStringArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.getString(i);
        }
        return strings;
    }
}
