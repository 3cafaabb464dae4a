package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * Chart view: its dataset query is run by MetaViewService.findChartView with the request's values.
 */
@Getter
@Setter
@XmlType
public class ChartView extends AbstractView {

    /**
     * 图表类型，例如 bar、line、pie。
     */
    @XmlAttribute(name = "chart-type")
    private String chartType;

    @XmlElement(name = "dataset")
    private DataSet dataSet;

    @Override
    public String getType() {
        return "chart";
    }
}
