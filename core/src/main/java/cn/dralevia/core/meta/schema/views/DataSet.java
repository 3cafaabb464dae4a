package cn.dralevia.core.meta.schema.views;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import lombok.Getter;
import lombok.Setter;

import org.eclipse.persistence.oxm.annotations.XmlCDATA;

/**
 * DataSet 类，表示数据集的类型、限制和文本内容。
 * 
 * <p>该类支持XML和JSON的序列化。</p>
 * 
 * <p>字段通过以下方式进行序列化/反序列化：</p>
 * <ul>
 *     <li>{@link jakarta.xml.bind.annotation.XmlAttribute} 用于在XML输出中将字段作为属性。</li>
 *     <li>{@link com.fasterxml.jackson.annotation.JsonIgnore} 用于在JSON输出中忽略文本内容。</li>
 *     <li>{@link lombok.Getter} 和 {@link lombok.Setter} 用于生成属性的getter和setter。</li>
 * </ul>
 */
@Getter
@Setter
@XmlType
public class DataSet {

    /**
     * 数据集的类型。
     * 该字段被序列化为XML属性。
     */
    @XmlAttribute
    public String type;

    /**
     * 数据集的限制值。
     * 该字段被序列化为XML属性。
     */
    @XmlAttribute
    public Integer limit;

    /**
     * 数据集的文本内容。
     * 使用@XmlValue将其作为XML的文本内容。
     * 使用@XmlCDATA来保证数据是以CDATA格式存储，避免XML特殊字符的转义。
     * 忽略在JSON输出中。
     */
    @XmlValue
    @XmlCDATA
    @JsonIgnore
    public String text;
}
