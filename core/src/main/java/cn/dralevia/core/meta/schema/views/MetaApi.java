/*
 * Declares the web APIs read from object-views XML: an abstract base holding the name, model,
 * fields and search conditions, and four subclasses that differ only in the type they return.
 * ViewLoader looks each one up by the pair of model and name, so the same API name can be reused
 * on different models.
 */
package cn.dralevia.core.meta.schema.views;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A web API on a model, called by name through /api/page-auth/{model}/{name}: the fields it reads
 * or writes and the conditions that pick its records.
 */
@Getter
@Setter
@XmlType
public abstract class MetaApi {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute(required = true)
    private String model;

    @XmlElement(name = "field")
    private List<Field> fields = Lists.newArrayList();

    @XmlElement(name = "search-field")
    private List<SearchField> searchFields = Lists.newArrayList();

    public abstract String getType();

    /**
     * Gives the declared field names in document order, or an empty list when no field element is
     * given.
     */
    public List<String> getFieldNames() {
        return fields.stream().map(Field::getName).toList();
    }

    /**
     * 查询接口，limit 大于 0 时分页并返回总数。
     */
    @Getter
    @Setter
    @XmlType
    public static class SelectApi extends MetaApi {

        /**
         * A missing limit attribute leaves this int at 0, which by the comment above means no
         * paging and no total.
         */
        @XmlAttribute
        private int limit;

        @XmlAttribute
        private String orderBy;

        @Override
        public String getType() {
            return "select";
        }
    }

    @XmlType
    public static class InsertApi extends MetaApi {

        @Override
        public String getType() {
            return "insert";
        }
    }

    @XmlType
    public static class UpdateApi extends MetaApi {

        @Override
        public String getType() {
            return "update";
        }
    }

    @XmlType
    public static class DeleteApi extends MetaApi {

        @Override
        public String getType() {
            return "delete";
        }
    }
}
