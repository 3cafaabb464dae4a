package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An extension of a view: the items moved and the attributes changed on the target item.
 */
@Getter
@Setter
@XmlType
public class Extend {

    @XmlAttribute(required = true)
    private String target;

    @XmlElement(name = "move")
    private List<ExtendItemMove> moves;

    @XmlElement(name = "attribute")
    private List<ExtendItemAttribute> attributes;
}
