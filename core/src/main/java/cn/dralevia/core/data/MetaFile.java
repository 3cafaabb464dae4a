/*
 * Keeps file metadata (name, type, path, size and a size label) as entries of a Row map under
 * fixed snake_case keys, so the object can also be handled as a generic row. The typed accessors
 * read back through Row's string-based getters. It also copies one stream into another.
 */
package cn.dralevia.core.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MetaFile extends Row {
    private static final String FILE_NAME = "file_name";
    private static final String FILE_TYPE = "file_type";
    private static final String FILE_PATH = "file_path";
    private static final String FILE_SIZE = "file_size";
    private static final String FILE_SIZE_TEXT = "file_size_text";

    public void setFileName(String fileName) {
        this.set(FILE_NAME, fileName);
    }

    public String getFileName() {
        return getStr(FILE_NAME);
    }

    public void setFileType(String fileType) {
        this.set(FILE_TYPE, fileType);
    }

    public String getFileType() {
        return getStr(FILE_TYPE);
    }

    public void setFilePath(String filePath) {
        this.set(FILE_PATH, filePath);
    }

    public String getFilePath() {
        return getStr(FILE_PATH);
    }

    public void setFileSize(Long fileSize) {
        this.set(FILE_SIZE, fileSize);
    }

    /**
     * Parses the stored value's text form. It returns null when the key is absent and throws
     * NumberFormatException for non-numeric text.
     */
    public Long getFileSize() {
        return getLong(FILE_SIZE);
    }

    public void setFileSizeText(String fileSizeText) {
        this.set(FILE_SIZE_TEXT, fileSizeText);
    }

    public String getFileSizeText() {
        return getStr(FILE_SIZE_TEXT);
    }

    /**
     * Copies until end of stream, then flushes and closes both streams, so the caller must not
     * reuse them. If a read or write throws, neither stream is closed.
     */
    public void out(InputStream in, OutputStream out) throws IOException {
        int read = 0;
        byte[] bytes = new byte[1024];
        while ((read = in.read(bytes)) != -1) {
            // Writes only the bytes actually read, since a chunk can be partial. For example, a
            // 2500-byte input is written as 1024, 1024 and 452 bytes.
            out.write(bytes, 0, read);
        }
        out.flush();
        out.close();
        in.close();
    }
}
