package cn.dralevia.core.data;

import cn.dralevia.core.db.Query;
import cn.dralevia.core.db.filter.Filter;
import cn.dralevia.core.db.filter.JPQLFilter;
import cn.dralevia.core.db.filter.LogicalFilter;
import cn.dralevia.core.db.filter.Operator;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The search of a request, read from its data, e.g. {"criteria": [{"fieldName": "code",
 * "operator": "=", "value": "admin"}, {"operator": "or", "criteria": [...]}], "operator": "and",
 * "_domain": "self.code = :code", "_domainContext": {"code": "admin"}}.
 */
public class Criteria {

    private Filter filter;

    private String domain;

    private Map<String, Object> context;

    public static Criteria parse(Request request) {
        Row data = request.getData();
        Criteria criteria = new Criteria();
        criteria.filter = parseCriterion(data);
        criteria.domain = data.getStr("_domain");
        criteria.context = request.getRawContext();
        return criteria;
    }

    /**
     * A map with a fieldName is one condition; any other map groups its "criteria" by its
     * operator (and when none is given). "value2" is the upper bound of between.
     */
    @SuppressWarnings("unchecked")
    private static Filter parseCriterion(Map<String, Object> map) {
        String operator = (String) map.get("operator");
        String fieldName = (String) map.get("fieldName");
        if (fieldName == null) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("criteria");
            List<Filter> filters = items == null ? List.of() : items.stream().map(Criteria::parseCriterion).toList();
            return new LogicalFilter(operator == null ? Operator.AND : Operator.get(operator), filters);
        }
        Object value = map.containsKey("value2") ? Lists.newArrayList(map.get("value"), map.get("value2"))
                : map.get("value");
        return getFilter(Operator.get(operator), fieldName, value);
    }

    /**
     * The domain goes first: Query binds the :named values before the positional params.
     */
    public Query createQuery(MetaTable meta, Filter filter) {
        List<Filter> filters = Lists.newArrayList();
        if (StrUtil.notBlank(domain)) {
            filters.add(new JPQLFilter(domain));
        }
        filters.add(this.filter);
        if (filter != null) {
            filters.add(filter);
        }
        Query query = Filter.and(filters).build(meta);
        if (StrUtil.notBlank(domain)) {
            query.bind(context);
        }
        return query;
    }

    /**
     * field is a path of names such as "code" or "dept.name"; a reference value {id: ...} is
     * compared by its id. like wraps the value in %, in takes a list, between a list of two.
     */
    public static Filter getFilter(Operator operator, String field, Object value) {
        String name = "self." + field;
        if (value instanceof Map<?, ?> map) {
            value = map.get("id");
        }
        switch (operator) {
            case LIKE:
                return new JPQLFilter(name + " LIKE ?", "%" + value + "%");
            case NOT_LIKE:
                return new JPQLFilter(name + " NOT LIKE ?", "%" + value + "%");
            case IS_NULL:
                return new JPQLFilter(name + " IS NULL");
            case NOT_NULL:
                return new JPQLFilter(name + " IS NOT NULL");
            case IN:
            case NOT_IN:
                Collection<?> values = value instanceof Collection<?> items ? items : List.of(value);
                String marks = String.join(", ", Collections.nCopies(values.size(), "?"));
                return new JPQLFilter(name + (operator == Operator.IN ? " IN (" : " NOT IN (") + marks + ")",
                        values.toArray());
            case BETWEEN:
            case NOT_BETWEEN:
                List<?> range = (List<?>) value;
                return new JPQLFilter(name + (operator == Operator.BETWEEN ? " BETWEEN ? AND ?" : " NOT BETWEEN ? AND ?"),
                        range.get(0), range.get(1));
            default:
                return new JPQLFilter(name + " " + operator.getValue() + " ?", value);
        }
    }
}
