/*
 * Describes a search view: form fields for the request values and, for each model, a select whose
 * conditions turn those values into a query. scriptHandler wraps a request map in a SpEL helper.
 * toQuery then reads each condition's value from that helper's bindings by the search-field name,
 * so the map keys must match those names.
 */
package cn.dralevia.core.meta.schema.views;

import cn.dralevia.core.data.Criteria;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.db.filter.Filter;
import cn.dralevia.core.db.filter.Operator;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.script.CompositeScriptHelper;
import cn.dralevia.core.script.ScriptBindings;
import cn.dralevia.core.script.ScriptHelper;
import cn.dralevia.core.util.ObjUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Search view: the input fields of the search form and one select per model searched.
 */
@Getter
@Setter
@XmlType
public class SearchView extends AbstractView {

    /**
     * 每个查询默认返回的最大条数。
     */
    @XmlAttribute
    private int limit = 100;

    @XmlElement(name = "field")
    private List<Field> fields = Lists.newArrayList();

    @XmlElement(name = "select")
    private List<SearchSelect> selects = Lists.newArrayList();

    @Override
    public String getType() {
        return "search";
    }

    /**
     * The helper's bindings read and write the given context map itself, so values put into the
     * map afterwards are still seen by toQuery.
     */
    public ScriptHelper scriptHandler(Map<String, Object> context) {
        return new CompositeScriptHelper(new ScriptBindings(context));
    }

    /**
     * One model searched: the columns returned (renamed by as) and the conditions on the search
     * values.
     */
    @Getter
    @Setter
    @XmlType
    public static class SearchSelect {

        @XmlAttribute(required = true)
        private String model;

        @XmlAttribute
        private String title;

        /**
         * Null when absent, unlike the view-level int limit, which defaults to 100.
         */
        @XmlAttribute
        private Integer limit;

        @XmlAttribute
        private Boolean distinct;

        @XmlElement(name = "field")
        private List<SearchSelectField> fields = Lists.newArrayList();

        @XmlElement(name = "search-field")
        private List<SearchField> searchFields = Lists.newArrayList();

        /**
         * Query of the model filtered by every condition whose value is set in the helper's
         * bindings; null when no condition has a value.
         */
        public Query toQuery(ScriptHelper helper) {
            List<Filter> filters = Lists.newArrayList();
            for (SearchField field : searchFields) {
                Object value = helper.getBindings().get(field.getName());
                // A value that ObjUtil.notEmpty rejects adds no condition, so an unfilled input
                // does not narrow the search.
                if (ObjUtil.notEmpty(value)) {
                    // For example, a search-field named code with no operator and a bound value of
                    // x gives a code EQUALS x filter; a non-blank operator is resolved through
                    // Operator.get.
                    filters.add(Criteria.getFilter(
                            StrUtil.isBlank(field.getOperator()) ? Operator.EQUALS : Operator.get(field.getOperator()),
                            field.getName(), value));
                }
            }
            // With no condition set, the result is null rather than an unfiltered query, so
            // callers must handle null.
            if (filters.isEmpty()) {
                return null;
            }
            // All collected conditions are joined with and, then built against the model that
            // TableStore returns for this select's model name.
            return Filter.and(filters).build(TableStore.getModel(model));
        }
    }

    @Getter
    @Setter
    @XmlType
    public static class SearchSelectField {

        @XmlAttribute(required = true)
        private String name;

        @XmlAttribute
        private String as;
    }
}
