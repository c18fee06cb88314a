package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON 对象转 Map：整数为 Integer，嵌套的对象或数组保留为 JSON 文本
 */
public class JsonMaps {
    public static Map<String, Object> parse(String json) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    value = value.toString();
                }
                map.put(key, value == JSONObject.NULL ? null : value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("不是JSON对象: " + json, e);
        }
        return map;
    }
}
