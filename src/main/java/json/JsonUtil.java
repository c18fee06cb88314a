package json;

/**
 * JSON 工具
 */
public class JsonUtil {
    public static JsonMap parseObject(String json) {
        JsonMap map = new JsonMap();
        map.putAll(JsonMaps.parse(json));
        return map;
    }
}
