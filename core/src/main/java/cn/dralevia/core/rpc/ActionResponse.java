package cn.dralevia.core.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Response of an action method. Messages go into the data map under "error", "info" and "notify";
 * field values under "values" ({field: value}) and field attributes under "attrs"
 * ({field: {attr: value}}). As with setException, the code stays STATUS_SUCCESS.
 */
public class ActionResponse extends Response {

    public void setError(String message) {
        set("error", message);
    }

    public void setInfo(String message) {
        set("info", message);
    }

    public void setNotify(String message) {
        set("notify", message);
    }

    public void setValue(String field, Object value) {
        map(dataMap(), "values").put(field, value);
    }

    public void setAttr(String field, String attr, Object value) {
        map(map(dataMap(), "attrs"), field).put(attr, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> new HashMap<String, Object>());
    }
}
