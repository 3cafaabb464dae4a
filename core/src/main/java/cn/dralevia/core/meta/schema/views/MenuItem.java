package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * A menu entry, stored in meta_menu: parent names the parent entry, action names the action
 * opened.
 */
@Getter
@Setter
@XmlType
public class MenuItem {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String parent;

    @XmlAttribute
    private String title;

    @XmlAttribute
    private String action;

    @XmlAttribute
    private String icon;

    @XmlAttribute
    private Boolean hidden;

    @XmlAttribute
    private Integer order;
}
