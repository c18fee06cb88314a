package serializer;

import com.google.gson.Gson;

/**
 * 对象转 JSON，null 转为 "null"
 */
public class ObjectSerializer {
    private final Gson gson = new Gson();

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
