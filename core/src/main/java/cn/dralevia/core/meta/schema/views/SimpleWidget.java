package cn.dralevia.core.meta.schema.views;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A widget of a view, written to JSON with its type name (for example "field") under "type".
 */
@Getter
@Setter
@XmlType
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
public abstract class SimpleWidget {

    @XmlAttribute
    private String name;

    @XmlAttribute
    private String title;

    /**
     * 条件表达式，由 ScriptHelper.test 判断该部件是否可用。
     */
    @JsonIgnore
    @XmlAttribute(name = "if")
    private String conditionToCheck;
}
