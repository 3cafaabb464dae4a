package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * ExtendItemMove 类，表示扩展项移动操作的属性。
 * 它包含扩展项的来源以及目标位置的相关信息。
 * 
 * <p>属性:</p>
 * <ul>
 * <li><b>source</b>: 扩展项的来源，表示移动的源位置。类型为字符串。</li>
 * <li><b>position</b>: 扩展项的移动目标位置，使用 {@link Position} 定义，表示移动到的目标位置。</li>
 * </ul>
 */
@Getter
@Setter
@XmlType
public class ExtendItemMove {

    /**
     * 扩展项的来源，表示移动操作的起点。字段类型为 String。
     */
    @XmlAttribute
    private String source;

    /**
     * 扩展项的移动位置，表示目标位置。类型为 {@link Position}。
     */
    @XmlAttribute
    private Position position;
}
