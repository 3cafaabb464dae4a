/*
 * Converts between XML text and ObjectViews through a single shared JAXB context.
 */
package cn.dralevia.core.util;

import cn.dralevia.core.meta.schema.ObjectViews;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.StringReader;
import java.io.StringWriter;

import org.eclipse.persistence.jaxb.JAXBContextFactory;

/**
 * Reads and writes object-views documents through EclipseLink MOXy (needed for @XmlCDATA).
 */
public class XmlUtil {

    private static JAXBContext context;

    /**
     * The context is costly to build, so it is created once, lazily. The lock keeps two threads
     * from building it at the same time.
     */
    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            // JAXBContextFactory here is MOXy's own factory, so MOXy is used whatever the default
            // JAXB provider is.
            context = JAXBContextFactory.createContext(new Class[] {ObjectViews.class}, null);
        }
        return context;
    }

    /**
     * Each call makes its own Unmarshaller and Marshaller, because those, unlike the context, are
     * not to be shared between threads.
     */
    public static ObjectViews unmarshal(String xml) throws JAXBException {
        return (ObjectViews) getContext().createUnmarshaller().unmarshal(new StringReader(xml));
    }

    public static String marshal(ObjectViews views) throws JAXBException {
        Marshaller marshaller = getContext().createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        StringWriter writer = new StringWriter();
        marshaller.marshal(views, writer);
        return writer.toString();
    }
}
