/*
 * Sequence definition bound from XML attributes: a name, an optional prefix, suffix and padding,
 * and the required increment and initial value; nothing here produces numbers.
 */
package cn.dralevia.core.meta.table;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlType
public class MetaSequence {

	@XmlAttribute(required = true)
	private String name;

	@XmlAttribute
	private String prefix;

	@XmlAttribute
	private String suffix;

	@XmlAttribute
	private Integer padding;

	@XmlAttribute(required = true)
	private Integer increment;

	@XmlAttribute(required = true)
	private Integer initial;

}
