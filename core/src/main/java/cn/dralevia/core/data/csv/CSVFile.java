package cn.dralevia.core.data.csv;

import cn.dralevia.core.util.StrUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * An immutable CSV format: each with... method gives a new CSVFile.
 */
public class CSVFile {

    public static final CSVFile DEFAULT = new CSVFile(CSVFormat.DEFAULT);

    private final CSVFormat format;

    private CSVFile(CSVFormat format) {
        this.format = format;
    }

    public CSVFile withDelimiter(char delimiter) {
        return new CSVFile(format.builder().setDelimiter(delimiter).get());
    }

    /**
     * The first record gives the header names and is not read as data.
     */
    public CSVFile withFirstRecordAsHeader() {
        return new CSVFile(format.builder().setHeader().setSkipHeaderRecord(true).get());
    }

    /**
     * The given header names; the first record is read as data.
     */
    public CSVFile withHeader(String... header) {
        return new CSVFile(format.builder().setHeader(header).get());
    }

    public CSVParser parse(Reader reader) throws IOException {
        return format.parse(reader);
    }

    public static String[] header(CSVParser parser) {
        return parser.getHeaderNames().toArray(new String[0]);
    }

    /**
     * True when every value of the record is blank.
     */
    public static boolean isEmpty(CSVRecord record) {
        return Arrays.stream(record.values()).allMatch(StrUtil::isBlank);
    }

    public static String[] values(CSVRecord record) {
        return record.values();
    }
}
