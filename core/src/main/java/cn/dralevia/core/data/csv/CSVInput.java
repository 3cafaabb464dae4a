package cn.dralevia.core.data.csv;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import lombok.Getter;
import lombok.Setter;

/**
 * The Class Input.
 */
@XStreamAlias("input")
public class CSVInput {

    private static final char DEFAULT_SEPARATOR = ',';

    /**
     * The file name to import.
     */
    @Getter
    @Setter
    @XStreamAlias("file")
    @XStreamAsAttribute
    private String fileName;

    /**
     * The header line to use. If set file header won't be used.
     */
    @Getter
    @Setter
    @XStreamAsAttribute
    private String header;

    /**
     * The model.
     */
    @Getter
    @Setter
    @XStreamAlias("type")
    @XStreamAsAttribute
    private String typeName;

    /**
     * The column separator.
     */

    @Setter
    @XStreamAsAttribute
    private String separator;

    /**
     * Filter expression used to look up an existing record for each row; when blank, every row is
     * inserted.
     */
    @Getter
    @Setter
    @XStreamAsAttribute
    private String search;

    /**
     * The update matched.
     */
    @Getter
    @Setter
    @XStreamAsAttribute
    private boolean update;

    /**
     * Only the first character of the setting is used. Empty or missing gives a comma, and the
     * two-character text \t gives a tab character.
     */
    public char getSeparator() {
        if (Strings.isNullOrEmpty(separator)) {
            return DEFAULT_SEPARATOR;
        }
        if ("\\t".equals(separator)) {
            return '\t';
        }
        return separator.charAt(0);
    }

}
