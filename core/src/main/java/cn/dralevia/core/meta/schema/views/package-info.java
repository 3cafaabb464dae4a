/**
 * JAXB binds the classes of this package through their fields, not getters, and writes their
 * elements qualified in one namespace as the default, unprefixed namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSchema(namespace = "http://ydool.com/xml/ns/object-views", xmlns = @XmlNs(namespaceURI = "http://ydool.com/xml/ns/object-views", prefix = ""), elementFormDefault = XmlNsForm.QUALIFIED)
package cn.dralevia.core.meta.schema.views;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
