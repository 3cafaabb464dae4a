/*
 * Streams a one-sheet spreadsheet straight into the HTTP response of the current request.
 */
package cn.dralevia.core.util;

import com.alibaba.excel.EasyExcel;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;

public class ExcelUtil {

    /**
     * 把表头和数据写成 .xlsx，作为附件写到当前请求的响应里。fileName 须已做 URL 编码，不带扩展名。
     */
    public static void export(String fileName, List<List<String>> head, String sheetName, Collection<?> data) {
        // Outside a request this is null, so export may only run while a request is being served.
        HttpServletResponse response = HttpUtil.getResponse();
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // The filename* form carries an encoded UTF-8 name, which is why fileName must arrive
        // already URL-encoded.
        response.setHeader("Content-Disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");
        try {
            EasyExcel.write(response.getOutputStream()).head(head).sheet(sheetName).doWrite(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
