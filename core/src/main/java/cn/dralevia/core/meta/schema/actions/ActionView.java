package cn.dralevia.core.meta.schema.actions;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Action that opens views of its model; the first view is the one shown first.
 */
@Getter
@Setter
@XmlType
public class ActionView extends Action {

    @XmlElement(name = "view")
    private List<View> views = Lists.newArrayList();

    @Override
    public String getType() {
        return "action-view";
    }

    /**
     * 打开的视图：类型（form、grid 等）与视图名称。
     */
    @Getter
    @Setter
    @XmlType
    public static class View {

        @XmlAttribute(required = true)
        private String type;

        @XmlAttribute
        private String name;
    }
}
