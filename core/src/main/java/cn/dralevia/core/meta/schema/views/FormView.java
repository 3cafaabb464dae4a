package cn.dralevia.core.meta.schema.views;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Form view: fields and buttons; onLoad and onSave name the actions run when the form is loaded
 * and before it is saved.
 */
@Getter
@Setter
@XmlType
public class FormView extends AbstractView {

    @XmlAttribute
    private String onLoad;

    @XmlAttribute
    private String onSave;

    @XmlElements({
            @XmlElement(name = "field", type = Field.class),
            @XmlElement(name = "button", type = Button.class) })
    private List<SimpleWidget> items = Lists.newArrayList();

    @Override
    public String getType() {
        return "form";
    }
}
