/*
 * Root element object-models of the XML; its table and sequence child elements are unmarshalled
 * into the two lists.
 */
package cn.dralevia.core.meta.table;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlType
@XmlRootElement(name = "object-models")
public class ObjectModels {

	@XmlElement(name = "table", type = MetaTable.class)
	private List<MetaTable> tables;

	@XmlElement(name = "sequence", type = MetaSequence.class)
	private List<MetaSequence> sequences;

}
