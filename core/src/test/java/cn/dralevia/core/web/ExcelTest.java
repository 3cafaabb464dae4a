/*
 * Checks the Excel endpoints for an action. The template download holds one header row with the
 * action's field titles. An import saves each valid row and reports the failing rows by sheet row
 * number. Both endpoints answer an unknown action with an error message, and an import without a
 * file is refused.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExcelTest extends ApiTestBase {

    JsonNode importFile(Client client, String action, byte[] xlsx) throws Exception {
        // Reuses FileTest's multipart builder to send the workbook as the file part.
        return mapper.readTree(client.send(FileTest.multipart(client.request("/api/excel/" + action + "/import"),
                "file", "data.xlsx", xlsx)).body());
    }

    @Test
    void templateHoldsTheTitlesOfTheActionFields() throws Exception {
        Client admin = admin();
        var answer = admin.send(admin.request("/api/excel/test-import/template").GET());
        assertThat(answer.headers().firstValue("Content-Disposition")).hasValueSatisfying(value -> assertThat(value)
                .startsWith("attachment").contains("%E5%AF%BC%E5%85%A5%E6%B5%8B%E8%AF%95.xlsx"));
        // headRowNumber(0) makes EasyExcel return the header row as data, so the single row read
        // is the title row.
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(answer.body())).headRowNumber(0)
                .sheet("导入测试").doReadSync();
        assertThat(rows).hasSize(1);
        assertThat(rows.get(0).values()).containsExactly("名称", "数量");
        assertThat(admin.get("/api/excel/no-such-action/template").path("data").asText())
                .isEqualTo("找不到 Action no-such-action");
    }

    @Test
    void importSavesEachRowAndListsTheFailingRows() throws Exception {
        Client admin = admin();
        String name = "imp" + System.nanoTime();
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The data rows are sheet rows 2 to 5 below the header. Row 2 has no name and fails, row 3
        // is saved with qty 2, the empty row 4 is not counted, and row 5 has no name and fails.
        // That gives one saved row and errors for rows 2 and 5.
        EasyExcel.write(xlsx).head(List.of(List.of("名称"), List.of("数量"))).sheet("s")
                .doWrite(List.of(Arrays.asList(null, "1"), List.of(name, "2"), Arrays.asList(null, null), Arrays.asList(null, "3")));
        JsonNode answer = importFile(admin, "test-import", xlsx.toByteArray());
        assertThat(answer.path("code").asInt()).isEqualTo(200);
        assertThat(answer.path("data").asText()).isEqualTo(
                "成功导入【1】条数据，共有2条数据格式不正确，错误如下：1、第2行请输入名称\r\n2、第5行请输入名称\r\n");
        assertThat(jdbc.queryForObject("SELECT qty FROM test_import WHERE name = ?", Integer.class, name)).isEqualTo(2);

        assertThat(importFile(admin, "no-such-action", xlsx.toByteArray()).path("data").asText())
                .isEqualTo("找不到 Action no-such-action");
        // A JSON post carries no file part.
        assertThat(admin.post("/api/excel/test-import/import", "{}").path("data").asText()).isEqualTo("请选择需要导入的文件");
    }
}
