/**
 * Sets JAXB defaults for the package's classes: fields are bound directly, and elements are
 * qualified in one namespace that is the default, bound to no prefix.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSchema(namespace = "http://vendor.example/xml/ns/object-views", xmlns = @XmlNs(namespaceURI = "http://vendor.example/xml/ns/object-views", prefix = ""), elementFormDefault = XmlNsForm.QUALIFIED)
package cn.dralevia.core.data.csv;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
