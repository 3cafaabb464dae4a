package cn.dralevia.core.meta.schema.actions;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A named action read from the object-views XML; getType gives its element name.
 */
@Getter
@Setter
@XmlType
public abstract class Action {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String title;

    @XmlAttribute
    private String model;

    public abstract String getType();
}
