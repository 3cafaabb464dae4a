/*
 * Reads an XML document whose root is csv-inputs and turns each input element placed directly
 * under it into a CSVInput, kept in document order in the inputs list that the importer walks.
 */
package cn.dralevia.core.data.csv;

import cn.dralevia.core.util.XStreamUtil;

import com.google.common.collect.Lists;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.InputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The Class CSVConfig.
 */
@XStreamAlias("csv-inputs")
public class CSVConfig {

    @XStreamImplicit(itemFieldName = "input")
    @Getter
    @Setter
    private List<CSVInput> inputs = Lists.newArrayList();

    public static CSVConfig parse(InputStream input) {
        XStream xs = XStreamUtil.createXStream();
        // Registers the aliases and attribute markings declared on the classes, so element and
        // attribute names map to fields.
        xs.processAnnotations(CSVConfig.class);
        return (CSVConfig) xs.fromXML(input);
    }

}
