package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * ExtendItemAttribute 类，表示一个具有名称和值的扩展项属性。
 * 
 * <p>该类包含一个名称和一个相应的值，可以被用于XML序列化和反序列化。</p>
 * 
 * <p>所有字段都被标注为@XmlAttribute，表示在XML输出中将作为元素的属性呈现。</p>
 */
@Getter
@Setter
@XmlType
public class ExtendItemAttribute {

    /**
     * 扩展项的名称，类型为字符串。
     * 该字段用于标识扩展项的属性名称。
     */
    @XmlAttribute
    private String name;

    /**
     * 扩展项的值，类型为字符串。
     * 该字段存储与扩展项相关的值。
     */
    @XmlAttribute
    private String value;
}
