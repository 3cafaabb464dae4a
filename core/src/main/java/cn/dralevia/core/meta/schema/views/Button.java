package cn.dralevia.core.meta.schema.views;

import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * Button of a form; onClick names the action run through /api/meta/action.
 */
@Getter
@Setter
@XmlType
@JsonTypeName("button")
public class Button extends SimpleWidget {

    @XmlAttribute
    private String onClick;
}
