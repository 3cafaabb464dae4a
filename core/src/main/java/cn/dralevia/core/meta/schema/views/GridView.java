package cn.dralevia.core.meta.schema.views;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Grid view: the columns shown for the records of its model.
 */
@Getter
@Setter
@XmlType
public class GridView extends AbstractView {

    @XmlElement(name = "field")
    private List<Field> items = Lists.newArrayList();

    @Override
    public String getType() {
        return "grid";
    }
}
