package json;

import java.util.HashMap;

/**
 * JSON 对象的字段
 */
public class JsonMap extends HashMap<String, Object> {
}
