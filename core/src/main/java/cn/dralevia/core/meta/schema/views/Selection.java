/*
 * Binds a selection element and its option children. ViewLoader writes the selection row, then
 * replaces its items, numbering sort_no from 0 in the order of this list.
 */
package cn.dralevia.core.meta.schema.views;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A named list of options, stored in meta_select and meta_select_item.
 */
@Getter
@Setter
@XmlType
public class Selection {

    @XmlAttribute(required = true)
    private String name;

    @XmlAttribute
    private String title;

    @XmlElement(name = "option")
    private List<Option> options = Lists.newArrayList();

    /**
     * 选项：value 为取值，元素文本为显示的名称。
     */
    @Getter
    @Setter
    @XmlType
    public static class Option {

        @XmlAttribute(required = true)
        private String value;

        /**
         * The display name comes from the element's text content, not from an attribute.
         */
        @XmlValue
        private String label;

        @XmlAttribute
        private String color;

        @XmlAttribute
        private String icon;

        /**
         * Only an explicit true hides the option; an absent attribute and false both store false.
         */
        @XmlAttribute
        private Boolean hidden;
    }
}
