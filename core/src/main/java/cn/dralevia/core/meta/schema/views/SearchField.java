package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A search condition: the value under name is compared with the column of that name by operator
 * (equality when blank).
 */
@Getter
@Setter
@XmlType
public class SearchField {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String operator;
}
