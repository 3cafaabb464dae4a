package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Where an extended item is placed relative to its target.
 */
@XmlType
@XmlEnum
public enum Position {
    @XmlEnumValue("before")
    BEFORE,
    @XmlEnumValue("after")
    AFTER,
    @XmlEnumValue("inside")
    INSIDE
}
