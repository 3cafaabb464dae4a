/*
 * Holds one RPC call's paging, sorting, model, data and criteria. Context, criteria and the script
 * helper are each built from the data on first access and then cached, so later changes to data
 * are not seen once they exist. CURRENT gives the request bound to the calling thread, and
 * getOrderByList turns sort specs into a final order list with an id tiebreaker.
 */
package cn.dralevia.core.rpc;

import cn.dralevia.core.data.Criteria;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.meta.table.MetaColumn;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.script.CompositeScriptHelper;
import cn.dralevia.core.script.ScriptBindings;
import cn.dralevia.core.script.ScriptHelper;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Request {

  public static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();
  
  private int limit;
  private int page;

  private List<String> orderBy;
  private List<String> sortBy;

  private String model;
  private Context context;
  private Context parent;

  private Criteria criteria;
  private Row data;
  private List<Row> records;
  private List<String> fields;

  private List<Criteria> criterias;

  private ScriptHelper scriptHelper;

  public static Request current() {
    return CURRENT.get();
  }

  public MetaTable getMetaTable() {
    return TableStore.getModel(getModel());
  }

  public ScriptHelper getScriptHelper() {
    if (scriptHelper != null) {
      return scriptHelper;
    }
    Map<String, Object> ctx = getContext();
    if (ctx == null) {
      ctx = new HashMap<>();
    }
    
    // Built once over the context variables and reused on later calls.
    return scriptHelper = new CompositeScriptHelper(new ScriptBindings(ctx));
  }

  public Criteria getCriteria() {
    if (criteria == null && getData() != null) {
      criteria = Criteria.parse(this);
    }
    return criteria;
  }

  @JsonIgnore
  public Context getContext() {
    if (context != null) {
      return context;
    }

    final Map<String, Object> vars = getRawContext();
    String model = null;

    if (vars.containsKey("_model")) {
      model = vars.get("_model").toString();
    }

    return context = new Context(vars, model);
  }

  @SuppressWarnings("all")
  public Map<String, Object> getRawContext() {

    Map<String, Object> data = getData();
    Map<String, Object> ctx = new HashMap<>();

    if (data == null) {
      return ctx;
    }

    if (data.get("context") != null) {
      ctx.putAll((Map<String, Object>) data.get("context"));
    }

    if (data.get("_domainContext") != null) {
      ctx.putAll((Map<String, Object>) data.get("_domainContext"));
    }

    return ctx;
  }

  public List<String> getOrderByList() {

    List<String> orderBy = Lists.newArrayList();
    List<String> orderOn = Lists.newArrayList();

    MetaTable meta = getMetaTable();
    boolean unique = false;
    boolean desc = true;

    if (getOrderBy() != null) {
      orderOn.addAll(getOrderBy());
    }

    if (orderOn.isEmpty()) {
      orderOn.add("-created_on");
    }

    // A leading "-" marks descending; for ["-name", "code"] desc ends false, because any ascending
    // spec clears it and nothing sets it back.
    for (String spec : orderOn) {

      String name = spec;
      if (name.startsWith("-")) {
        name = name.substring(1);
      } else {
        desc = false;
      }

      MetaColumn column = meta.getColumn(name);

      if (column == null || column.isPrimary()) {
        orderBy.add(spec);
        continue;
      }
      // Reference columns sort by the target table's name field, so "-customer" becomes
      // "-customer.name" when that field is name.
      if (column.isReference()) {
        MetaTable target = TableStore.getModel(column.getRef());
        String nameField = target.getNameField();
        if (nameField != null) {
          spec = spec + "." + nameField;
        }
      }
      if (column.getUnique() && column.getRequired()) {
        unique = true;
      }
      orderBy.add(spec);
    }

    // Unless a unique required column or an explicit id already fixes the order, id is appended so
    // equal rows sort in a stable order; the default "-created_on" yields "-id".
    if (!unique && !orderBy.contains("id") && !orderBy.contains("-id")) {
      orderBy.add(desc ? "-id" : "id");
    }

    return orderBy;
  }

}
