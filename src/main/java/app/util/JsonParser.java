/*
 * Trims the text around a JSON object, turns escaped quotes back into plain quotes, and parses the
 * result with org.json.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    /**
     * 文字列からJSON以外の前後部分を削除し、エスケープされた引用符を戻してJSONObjectにして返すメソッド
     * @param json
     * @return
     * @throws JSONException
     */
    public static JSONObject parse(String json) throws JSONException {
        // Trimming happens only when the input starts with a quote, and it keeps the span from the
        // first "{" to the last "}".
        if(json.indexOf("\"") == 0 && json.indexOf("{") > 0 && json.indexOf("}") > 0) {
            json = json.substring(json.indexOf("{"), json.lastIndexOf("}") + 1);
        }
        json = json.replaceAll("\\\\\"","\"");
        return new JSONObject(json);
    }
}
