/*
 * Loads CSV files named by an XML configuration and writes each row into the table named by its
 * type, either inserting it or, with a search filter, updating or skipping a matching record. The
 * constructor parses the configuration. run then opens each file from the classpath directory in
 * turn, the parser reads the header and the records, and importRow maps each record to a Row and
 * issues the query.
 */
package cn.dralevia.core.data.csv;

import cn.dralevia.core.data.Importer;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.core.io.ClassPathResource;

@Slf4j
public class CsvImporter implements Importer {
    /**
     * Classpath folder prefix: an input with file a.csv is read from data-init/input/a.csv.
     */
    private static final String INPUT_DIR_NAME = "data-init/input";
    private CSVConfig config;

    public CsvImporter(InputStream config) {
        System.out.println(config);
        this.config = CSVConfig.parse(config);
    }

    @Override
    public void run() {
        for (CSVInput input : this.config.getInputs()) {
            String fileName = input.getFileName();
            String filePath = INPUT_DIR_NAME + "/" + fileName;
            var resource = new ClassPathResource(filePath);
            try {
                // A failure to open a file is rethrown unchecked and stops the remaining inputs,
                // unlike errors during parsing, which process only logs.
                process(input, newReader(resource.getInputStream()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void process(CSVInput input, File file) throws IOException {
        try (Reader reader = newReader(new FileInputStream(file))) {
            process(input, reader);
        }
    }

    private InputStreamReader newReader(final InputStream inputStream) throws IOException {
        // The BOM wrapper drops a leading byte order mark so the first header name is not prefixed
        // by it, and the text is decoded as UTF-8.
        return new InputStreamReader(BOMInputStream.builder().setInputStream(inputStream).get(), StandardCharsets.UTF_8);
    }

    private void process(CSVInput csvInput, Reader reader) {
        String modelName = csvInput.getTypeName();
        log.info("Importing {} from {}", modelName, csvInput.getFileName());

        int count = 0;
        int total = 0;

        CSVFile csv = CSVFile.DEFAULT.withDelimiter(csvInput.getSeparator());

        if (StrUtil.isBlank(csvInput.getHeader())) {
            csv = csv.withFirstRecordAsHeader();
        } else {
            // A configured header replaces the file's: ' id , name,code ' is trimmed and split on
            // commas with any surrounding spaces into id, name and code.
            csv = csv.withHeader(csvInput.getHeader().trim().split("\\s*,\\s*"));
        }

        try (CSVParser csvParser = csv.parse(reader)) {

            String[] fields = CSVFile.header(csvParser);

            log.debug("Header {}", Arrays.asList(fields));

            for (CSVRecord record : csvParser) {
                if (CSVFile.isEmpty(record)) {
                    continue;
                }
                String[] values = CSVFile.values(record);
                log.debug("Record {}", Arrays.asList(values));
                importRow(fields, values, csvInput);
                count += 1;
                total += 1;
            }

        } catch (Exception e) {
            log.error("Error while importing {}.", csvInput.getFileName());
            log.error("Unable to import data.");
            log.error("With following exception:", e);
        }
    }

    private void importRow(String[] fields, String[] values, CSVInput csvInput) {
        Row row = Row.create();
        // Fields and values are paired by position, so each record needs at least as many values
        // as there are header fields.
        for (int i = 0; i < fields.length; i++) {
            row.put(fields[i], values[i]);
        }
        MetaTable mt = TableStore.getModel(csvInput.getTypeName());
        if (StrUtil.notBlank(csvInput.getSearch())) {
            // The search filter is bound to the new row's values to look up an existing record;
            // with a match it is updated only when update is set, and it is never inserted again.
            Row record = Query.of(mt).filter(csvInput.getSearch()).bind(row).fetchOne();
            if (Objects.nonNull(record)) {
                if (csvInput.isUpdate()) {
                    record.putAll(row);
                    Query.of(mt).update(record);
                }
                return;
            }
        }
        Query.of(mt).insert(row);
    }

}
