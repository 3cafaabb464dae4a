package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A view read from the object-views XML. The element name picks the subclass, whose getType gives
 * that name; it is stored beside the view and written to JSON as "type".
 */
@Getter
@Setter
@XmlType
public abstract class AbstractView {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String title;

    /**
     * 视图对应的模型名称（TableStore 中的 model）。
     */
    @XmlAttribute
    private String model;

    public abstract String getType();
}
