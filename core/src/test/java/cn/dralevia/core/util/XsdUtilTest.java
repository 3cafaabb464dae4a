/*
 * Runs XsdUtil.main with user.dir pointed at a temporary folder. It then checks that the main
 * wrote src/main/resources/object-views.xsd there, that the schema names its namespace and the
 * main element names, and that the shipped views/Core.xml validates against it.
 */
package cn.dralevia.core.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ClassPathResource;

class XsdUtilTest {

    @Test
    void mainWritesTheSchemaOfTheShippedViews(@TempDir Path dir) throws Exception {
        // The resources folder is created beforehand so the expected output path exists.
        Files.createDirectories(dir.resolve("src/main/resources"));
        String userDir = System.getProperty("user.dir");
        // user.dir is changed only for the call and restored in finally, so later tests see the
        // real working directory.
        System.setProperty("user.dir", dir.toString());
        try {
            XsdUtil.main(new String[0]);
        } finally {
            System.setProperty("user.dir", userDir);
        }
        String views = new ClassPathResource("views/Core.xml").getContentAsString(StandardCharsets.UTF_8);
        File xsd = dir.resolve("src/main/resources/object-views.xsd").toFile();
        assertThat(Files.readString(xsd.toPath())).contains("http://ydool.com/xml/ns/object-views",
                "\"object-views\"", "\"form\"", "\"grid\"", "\"action-view\"", "\"menuitem\"", "\"selection\"");
        // validate throws on the first violation, which fails the test.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
                .validate(new StreamSource(new StringReader(views)));
    }
}
