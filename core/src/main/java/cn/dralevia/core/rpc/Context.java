/*
 * Script bindings over a request's context map that remember a model name and can be read back as
 * a Row or converted to a type by a JSON round trip. A nested map under "_parent" becomes a lazily
 * built, cached parent Context.
 */
package cn.dralevia.core.rpc;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.util.SpringUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

import javax.script.SimpleBindings;

import lombok.SneakyThrows;

public class Context extends SimpleBindings {

  private static final String KEY_PARENT = "_parent";
  private static final String KEY_MODEL = "_model";

  private final Map<String, Object> values;
  private Context parent;
  private String model;

  public Context(Map<String, Object> values, String model) {
    super(values);
    this.values = Objects.requireNonNull(values);
    this.model = model;
  }

  public Row asRow() {
    return Row.of(this);
  }

  @SneakyThrows
  public <T> T asType(Class<T> type) {
    ObjectMapper mapper = SpringUtil.getBean(ObjectMapper.class);
    String json = mapper.writeValueAsString(values);
    return mapper.readValue(json, type);
  }

  public Context getParent() {

    if (parent != null) {
      return parent;
    }

    Object value = values.get(KEY_PARENT);
    if (value == null) {
      return null;
    }

    try {
      Map<String, Object> valueMap = (Map<String, Object>) value;
      // The parent map must hold "_model"; if it lacks it or is not a map, the exception is
      // printed, null is returned and the next call tries again.
      parent = new Context(valueMap, valueMap.get(KEY_MODEL).toString());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return parent;
  }

}
