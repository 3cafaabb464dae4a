package cn.dralevia.core.db.filter;

import java.util.Arrays;
import java.util.List;

/**
 * A filter given as query text (fields as "self.name") and its params, kept in parentheses.
 */
public class JPQLFilter extends Filter {

    private final String jpql;

    private final Object[] params;

    public JPQLFilter(String jpql, Object... params) {
        this.jpql = jpql;
        this.params = params;
    }

    @Override
    public String getQuery() {
        return "(" + jpql + ")";
    }

    @Override
    public List<Object> getParams() {
        return Arrays.asList(params);
    }
}
