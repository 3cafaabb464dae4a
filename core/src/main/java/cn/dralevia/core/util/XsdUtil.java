/*
 * Writes an XML Schema for the ObjectViews JAXB model into the module's resources, using the
 * EclipseLink MOXy context factory; main runs the generation once and prints a confirmation.
 */
package cn.dralevia.core.util;

import cn.dralevia.core.meta.schema.ObjectViews;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.SchemaOutputResolver;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.persistence.jaxb.JAXBContextFactory;

public class XsdUtil {

    private static void toXsd() throws Exception {
        JAXBContext jaxbContext = JAXBContextFactory.createContext(new Class[] {ObjectViews.class}, null);
        SchemaOutputResolver resolver = new SchemaOutputResolver() {
            @Override
            public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException {
                // The path ignores namespaceUri and suggestedFileName and resolves against
                // user.dir, so the tool must be launched from the module directory for the file to
                // land in src/main/resources.
                File file = new File(System.getProperty("user.dir") + "/src/main/resources/object-views.xsd");
                StreamResult result = new StreamResult(file);
                // JAXB schema generation needs a system id on each Result to name the output and
                // resolve references between schemas.
                result.setSystemId(file.toURI().toURL().toString());
                return result;
            }
        };
        jaxbContext.generateSchema(resolver);
    }

    public static void main(String[] args) throws Exception {
        toXsd();
        System.out.println("创建xsd成功");
    }

}
