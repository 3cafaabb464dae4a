/*
 * Base type for query conditions: subclasses supply the text and its ? params. build turns them
 * into a Query on a model, and and/equals compose filters.
 */
package cn.dralevia.core.db.filter;

import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.table.MetaTable;

import java.util.List;

/**
 * A WHERE condition on "self" with its positional params.
 */
public abstract class Filter {

    public abstract String getQuery();

    public abstract List<Object> getParams();

    public Query build(MetaTable meta) {
        // Params are bound positionally in getParams order, so they must match the order of the ?
        // marks in getQuery.
        return Query.of(meta).filter(getQuery(), getParams().toArray());
    }

    @Override
    public String toString() {
        return getQuery();
    }

    public static Filter equals(String fieldName, Object value) {
        return new JPQLFilter("self." + fieldName + " = ?", value);
    }

    public static Filter and(List<Filter> filters) {
        return new LogicalFilter(Operator.AND, filters);
    }
}
