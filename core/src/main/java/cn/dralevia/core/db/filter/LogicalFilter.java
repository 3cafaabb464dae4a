/*
 * Combines child filters with AND, OR or NOT into one condition, either as a plain string with its
 * parameters or as a Query built for a table. NOT is applied as a negation of the children joined
 * with AND, and the parameters of all children are concatenated in child order.
 */
package cn.dralevia.core.db.filter;

import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.util.StrUtil;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * The Class LogicalFilter.
 */
public class LogicalFilter extends Filter {

	private Operator operator;

	private List<Filter> filters;

	public LogicalFilter(Operator operator, List<Filter> filters) {
		this.operator = operator;
		// A null list becomes an empty one, so a filter with no children yields an empty query.
		this.filters = filters == null ? List.of() : filters;
	}

	@Override
	public String getQuery() {
		if (filters == null || filters.isEmpty())
			return "";
		// Children whose string form is blank are dropped before joining.
		List<String> filterParts = filters.stream()
				.map(Filter::toString)
				.filter(StrUtil::notBlank)
				.collect(Collectors.toList());

		StringBuilder sb = new StringBuilder();
		if (operator == Operator.NOT && !filterParts.isEmpty()) {
			sb.append("NOT ");
		}
		// Only two or more parts are wrapped: OR over a = ? and b = ? gives (a = ? OR b = ?),
		// while NOT over a single x gives NOT x.
		if (filterParts.size() > 1) {
			sb.append("(");
		}
		String joiner = operator == Operator.NOT ? " AND " : " " + operator.name() + " ";
		sb.append(Joiner.on(joiner).join(filterParts));
		if (filterParts.size() > 1) {
			sb.append(")");
		}
		return sb.toString();
	}

	@Override
	public List<Object> getParams() {
		List<Object> params = new ArrayList<>();
		for (Filter filter : filters) {
			params.addAll(filter.getParams());
		}
		return params;
	}

	@Override
	public Query build(MetaTable meta) {
		// Builds a query bound to the given table and fills its filter from the children.
		return new LogicalFilterQuery(meta).filter();
	}

	protected class LogicalFilterQuery extends Query {

		public LogicalFilterQuery(MetaTable meta) {
			super(meta);
		}

		/**
		 * As in getQuery, NOT negates the AND of the children, e.g. a and b give NOT (a AND b).
		 * Each part goes through the join helper, and filter and params are set only when the
		 * result is not blank.
		 */
		public Query filter() {
			UnaryOperator<String> queryTransform;
			Operator joinOperator;

			if (Operator.NOT.equals(LogicalFilter.this.operator)) {
				queryTransform = query -> Operator.NOT.name() + " (" + query + ")";
				joinOperator = Operator.AND;
			} else {
				queryTransform = UnaryOperator.identity();
				joinOperator = LogicalFilter.this.operator;
			}

			String filterString = LogicalFilter.this.filters.stream()
					.filter(filterItem -> StrUtil.notBlank(filterItem.toString()))
					.map(filterItem -> getJoinHelper().parse(filterItem.toString()))
					.collect(Collectors.joining(" " + joinOperator.name() + " "));

			if (StrUtil.notBlank(filterString)) {
				setFilter(queryTransform.apply(filterString));
				setParams(LogicalFilter.this.getParams().toArray());
			}

			return this;
		}
	}
}
