/*
 * Reads every model file in two passes over one parsed Document. A namespace-aware DOM pass
 * registers each table element with a shared TableStore, and JAXB unmarshals the same Document
 * into ObjectModels to collect sequences. Once all files are processed, createManyToMany runs,
 * then the collected sequences are inserted. The store is closed even on failure, and any
 * exception is rethrown wrapped, which stops the load.
 */
package cn.dralevia.core.meta.loader;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.table.MetaSequence;
import cn.dralevia.core.meta.table.ObjectModels;
import cn.dralevia.core.meta.table.TableStore;

import com.google.common.collect.Lists;

import jakarta.xml.bind.JAXBContext;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registers the tables of every classpath*:models/*.xml with one TableStore, which creates or
 * alters them in the database, then writes each declared sequence into meta_sequence when missing.
 */
@Slf4j
public class TableLoader extends AbstractLoader {

    /**
     * The classpath* prefix searches every jar and directory, so model files from all modules on
     * the classpath are loaded.
     */
    private static final String MODELS_PATTERN = "classpath*:models/*.xml";

    private final DataSource ds;

    public TableLoader(DataSource ds) {
        this.ds = ds;
    }

    /**
     * Tables are always brought in line with their models, so update changes nothing here.
     */
    @Override
    public void execute(boolean update) {
        // One store spans all files, and createManyToMany runs only after every file's tables are
        // registered.
        TableStore store = new TableStore(ds);
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver().getResources(MODELS_PATTERN);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to match table elements;
            // without it no local names are set and nothing matches.
            factory.setNamespaceAware(true);
            // The JAXB context is built once and reused for every file, while a new unmarshaller
            // is created per file.
            JAXBContext context = JAXBContext.newInstance(ObjectModels.class);
            List<MetaSequence> sequences = Lists.newArrayList();
            for (Resource resource : resources) {
                log.info("加载模型文件: {}", resource.getFilename());
                Document document;
                try (InputStream in = resource.getInputStream()) {
                    document = factory.newDocumentBuilder().parse(in);
                }
                Element root = document.getDocumentElement();
                String packageName = root.getAttribute("package");
                // Auditing is on unless the root says exactly "false". A missing attribute reads
                // as "" and so gives true.
                Boolean audit = !"false".equals(root.getAttribute("audit"));
                // TableStore reads each table from its element.
                NodeList tables = root.getElementsByTagNameNS("*", "table");
                // getElementsByTagNameNS searches all descendants, so table elements at any depth
                // in the file are registered.
                for (int i = 0; i < tables.getLength(); i++) {
                    Element table = (Element) tables.item(i);
                    // model and name are passed as read, and a missing attribute arrives as an
                    // empty string.
                    store.register(table, packageName, audit, table.getAttribute("model"), table.getAttribute("name"));
                }
                // The already parsed Document is unmarshalled because the input stream was closed
                // after parsing.
                ObjectModels models = (ObjectModels) context.createUnmarshaller().unmarshal(document);
                // A file that declares no sequences may yield null here, and it is skipped.
                if (models.getSequences() != null) {
                    sequences.addAll(models.getSequences());
                }
            }
            store.createManyToMany();
            // meta_sequence may come from any file, so sequences are written once all are registered.
            sequences.forEach(this::createSequence);
        } catch (Exception e) {
            // Any failure, including XML parsing, table changes or sequence inserts, is rethrown
            // unchecked with the original cause.
            throw new RuntimeException("加载模型失败", e);
        } finally {
            try {
                // Errors on close are only logged, so they cannot hide an exception already thrown
                // above.
                store.close();
            } catch (Exception e) {
                log.warn("关闭连接失败: {}", e.getMessage());
            }
        }
    }

    private void createSequence(MetaSequence sequence) {
        // Sequences are matched by name only, so an existing one keeps its stored next_value and
        // settings and a reload never resets its counter.
        Row row = Query.of("meta_sequence").filter("name = ?", sequence.getName()).fetchOne();
        if (row != null) {
            return;
        }
        // A missing padding is stored as 0, while prefix, suffix, increment and initial value are
        // written as declared, even when null.
        row = Row.create().set("name", sequence.getName())
                .set("prefix", sequence.getPrefix())
                .set("suffix", sequence.getSuffix())
                .set("padding", Objects.requireNonNullElse(sequence.getPadding(), 0))
                .set("increment_by", sequence.getIncrement())
                .set("next_value", sequence.getInitial());
        Query.of("meta_sequence").insert(row);
    }
}
