/*
 * Reduces a client-supplied file name to a single name that is fit for saving.
 */
package cn.dralevia.core.util;

public class FileUtil {

    /**
     * 去掉路径部分和不安全的字符，只留下文件名。例如 "../a/b<c>.txt" 得到 "b_c_.txt"；空名得到 "file"。
     */
    public static String safeFileName(String fileName) {
        String name = fileName == null ? "" : fileName;
        // With no separator both indexes are -1, so the whole name is kept.
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[\\p{Cntrl}<>:\"|?*]", "_").replaceAll("^[.\\s]+", "").trim();
        return name.isEmpty() ? "file" : name;
    }
}
