/*
 * Exercises the page-auth API for the test model with a client that never signs in, posting to
 * add, list, edit, purge, remove and field-lookup operations under one path prefix. Rows carry
 * codes starting with t5a-, and after each step the test reads test_views_item directly to see
 * which columns the API set, kept or replaced. Unknown operations and calls missing a required
 * value answer a message string in data and do nothing.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PageAuthTest extends ApiTestBase {

    /**
     * Each call appends an operation name, or an operation and an id, to this prefix.
     */
    static final String PATH = "/api/page-auth/cn.dralevia.test.TestViewsItem/";

    /**
     * Reads the full row by code straight from the table, bypassing the API.
     */
    Map<String, Object> row(String code) {
        return jdbc.queryForMap("SELECT * FROM test_views_item WHERE code = ?", code);
    }

    @Test
    void webApisSelectInsertUpdateAndDelete() throws Exception {
        // A new client with no token; every call below still succeeds.
        Client client = new Client();
        for (int i = 1; i <= 4; i++) {
            assertThat(client.post(PATH + "add", Map.of("data", Map.of("code", "t5a-" + i, "name", "given", "qty", i * 10))).path("code").asInt()).isEqualTo(200);
        }
        // The stored name and status are not what was sent or omitted: the API writes its own name
        // and status on, while qty keeps the given value.
        assertThat(row("t5a-1")).containsEntry("name", "默认").containsEntry("qty", 10).containsEntry("status", "on");
        // Without a code, the insert is refused with a message instead of a row.
        assertThat(client.post(PATH + "add", Map.of("data", Map.of("qty", 1))).path("data").asText()).isEqualTo("请输入编码");

        // The code value matches as a prefix and qty matches 20 and above, giving a total of
        // three. Only two rows come back, highest code first.
        JsonNode list = client.post(PATH + "list", Map.of("page", 1, "data", Map.of("code", "t5a-", "qty", 20)));
        assertThat(list.path("total").asInt()).isEqualTo(3);
        assertThat(list.path("data").findValuesAsText("code")).containsExactly("t5a-4", "t5a-3");
        // List rows leave out the name column.
        assertThat(list.path("data").get(0).has("name")).isFalse();

        // The row is found by code and qty is set to 5, while the sent status is stored as off.
        client.post(PATH + "edit", Map.of("data", Map.of("code", "t5a-1", "qty", 5, "status", "given")));
        assertThat(row("t5a-1")).containsEntry("qty", 5).containsEntry("status", "off");
        // The neighbouring row stays untouched.
        assertThat(row("t5a-2")).containsEntry("qty", 20).containsEntry("status", "on");
        // Edit with a condition but no qty is refused.
        assertThat(client.post(PATH + "edit", Map.of("data", Map.of("code", "t5a-1"))).path("data").asText()).isEqualTo("请输入数量");
        // With no condition, both edit and purge refuse, an empty code included, and t5a-2 keeps
        // its values.
        assertThat(client.post(PATH + "edit", Map.of("data", Map.of("qty", 9))).path("data").asText()).isEqualTo("请输入查询条件");
        assertThat(client.post(PATH + "purge", Map.of("data", Map.of("code", ""))).path("data").asText()).isEqualTo("请输入查询条件");
        assertThat(row("t5a-2")).containsEntry("qty", 20);

        // purge deletes by code and remove by id, leaving only t5a-1 and t5a-4.
        client.post(PATH + "purge", Map.of("data", Map.of("code", "t5a-2")));
        client.post(PATH + "remove", Map.of("data", Map.of("id", row("t5a-3").get("id"))));
        assertThat(jdbc.queryForList("SELECT code FROM test_views_item WHERE code LIKE 't5a-%'", String.class)).containsExactly("t5a-1", "t5a-4");
        // An unknown operation answers a message instead of failing.
        assertThat(client.post(PATH + "t5-nope", Map.of("data", Map.of())).path("data").asText()).isEqualTo("接口地址不存在");

        // The criteria list has the same shape as the REST search. A like on the prefix finds the
        // two remaining rows, t5a-4 first.
        Map<String, Object> criteria = Map.of("criteria", List.of(Map.of("fieldName", "code", "operator", "like", "value", "t5a-")));
        JsonNode found = client.post(PATH + "getSelectByField", Map.of("data", criteria, "fields", List.of("code")));
        assertThat(found.path("data").findValuesAsText("code")).containsExactly("t5a-4", "t5a-1");
        // The id goes in the path, and fields picks the columns returned.
        JsonNode record = client.post(PATH + "getRecordByField/" + row("t5a-4").get("id"), Map.of("fields", List.of("code", "qty")));
        assertThat(record.path("data").path("qty").asInt()).isEqualTo(40);
    }
}
