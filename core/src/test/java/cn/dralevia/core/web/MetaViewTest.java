/*
 * Checks the view, menu, search and chart endpoints against seeded test data, both as the admin
 * and as plain users signed in by a token cookie. Views are resolved by name, by model and type,
 * and from a view posted through the REST endpoint. The answer carries the fields, the view's
 * items with their selection lists, and a permission map that is null for the admin. The menu test
 * builds a small tree and grants it to a user directly, through a role and through a group. The
 * search and chart tests insert rows, post request values and compare the exact rows, labels and
 * totals returned.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetaViewTest extends ApiTestBase {

    /**
     * Model name of the test entity used by the views, the permission row and the search selection
     * below.
     */
    static final String M = "cn.dralevia.test.TestViewsItem";

    /** A non-super user, signed in through its login token. */
    Client user(String code) throws Exception {
        // The login token is set equal to the code, and a cookie named token with that value is
        // stored for the server root path, so no login call is needed. Version 0 makes it a plain
        // cookie.
        jdbc.update("INSERT INTO auth_user (code, name, login_token) VALUES (?, ?, ?)", code, code, code);
        Client client = new Client();
        HttpCookie cookie = new HttpCookie("token", code);
        cookie.setPath("/");
        cookie.setVersion(0);
        client.cookies.getCookieStore().add(URI.create("http://localhost:" + port + "/"), cookie);
        return client;
    }

    /**
     * The table name is concatenated into the SQL, while the name is bound as a parameter.
     */
    Long id(String table, String name) {
        return jdbc.queryForObject("SELECT id FROM " + table + " WHERE name = ?", Long.class, name);
    }

    @Test
    void viewAnswersItsFieldsPermissionsAndOptions() throws Exception {
        Map<String, Object> body = Map.of("model", M, "data", Map.of("name", "test-views-form", "type", "form"));
        JsonNode data = admin().post("/api/meta/view", body).path("data");
        assertThat(data.path("view").path("type").asText()).isEqualTo("form");
        // The form view lists exactly the fields code and status, in any order.
        assertThat(data.path("fields").findValuesAsText("name")).containsExactlyInAnyOrder("code", "status");
        // For the admin, perms is present as JSON null rather than missing.
        assertThat(data.path("perms").isNull()).isTrue();
        // The second item's selection list is compared as full JSON text, so option order and
        // every key count, including null icons and the hidden flag on the second option.
        assertThat(data.path("view").path("items").get(1).path("selectionList").toString())
                .isEqualTo("[{\"value\":\"on\",\"label\":\"启用\",\"color\":\"green\",\"icon\":null,\"hidden\":false},"
                        + "{\"value\":\"off\",\"label\":\"停用\",\"color\":null,\"icon\":null,\"hidden\":true}]");
        // With no name given, the view is found by model and type.
        JsonNode byModel = admin().post("/api/meta/view", Map.of("model", "cn.dralevia.core.auth.db.AuthUser", "data", Map.of("type", "grid")));
        assertThat(byModel.path("data").path("view").path("name").asText()).isEqualTo("auth-user-grid");
        // An unknown view name answers a plain not-found string as data.
        assertThat(admin().post("/api/meta/view", Map.of("data", Map.of("name", "t5-nope"))).path("data").asText()).isEqualTo("找不到视图信息");
        // A grid for the test model with two fields is saved through the generic REST endpoint for
        // MetaView and then fetched by name.
        String xml = "<object-views xmlns=\"http://ydool.com/xml/ns/object-views\"><grid name=\"t5-rest\" model=\"" + M + "\"><field name=\"qty\"/><field name=\"owner\"/></grid></object-views>";
        admin().post("/api/rest/cn.dralevia.core.meta.db.MetaView", Map.of("data", Map.of("name", "t5-rest", "type", "grid", "xml", xml)));
        JsonNode rest = admin().post("/api/meta/view", Map.of("data", Map.of("name", "t5-rest"))).path("data");
        // Fields come back in the order they appear in the grid XML, qty before owner.
        assertThat(rest.path("fields").findValuesAsText("name")).containsExactly("qty", "owner");

        Client user = user("t5-viewer");
        // The permission sets only read and write, so create, export and remove come back false.
        jdbc.update("INSERT INTO auth_permission (name, object, canRead, canWrite) VALUES ('t5-perm', ?, true, true)", M);
        jdbc.update("INSERT INTO auth_user_permissions (users, permissions) VALUES (?, ?)", id("auth_user", "t5-viewer"), id("auth_permission", "t5-perm"));
        // The plain user gets exactly the flags of its single granted permission.
        assertThat(user.post("/api/meta/view", body).path("data").path("perms").toString())
                .isEqualTo("{\"read\":true,\"create\":false,\"write\":true,\"export\":false,\"remove\":false}");
    }

    @Test
    void menusOfTheSuperUserAndGrantedMenusOfAnother() throws Exception {
        // Keeps the last top-level node with the matching title. If none matches, it stays null
        // and the next line fails with a NullPointerException.
        JsonNode system = null;
        for (JsonNode node : admin().get("/api/runtime/menu/all").path("data")) {
            system = node.path("title").asText().equals("系统管理") ? node : system;
        }
        assertThat(system.path("children").findValuesAsText("title")).contains("用户管理", "系统设置");
        assertThat(system.path("children").findValuesAsText("type")).contains("grid", "form");

        // A has no action, C opens test-views-open and D has no action; B is added next as A's
        // child. The sort_no values fix the order A, B, C, D.
        jdbc.update("INSERT INTO meta_menu (name, title, action, sort_no) VALUES ('t5-a', 'A', null, 1), ('t5-c', 'C', 'test-views-open', 3), ('t5-d', 'D', null, 4)");
        jdbc.update("INSERT INTO meta_menu (name, title, parent, sort_no) VALUES ('t5-b', 'B', ?, 2)", id("meta_menu", "t5-a"));
        Client user = user("t5-menus");
        Long userId = id("auth_user", "t5-menus");
        jdbc.update("INSERT INTO auth_role (code, name) VALUES ('t5-role', 't5-role')");
        jdbc.update("INSERT INTO auth_group (code, name) VALUES ('t5-group', 't5-group')");
        // The user gets A directly, B through a role and C through a group. D is granted to nobody
        // and must not appear.
        jdbc.update("UPDATE auth_user SET `group` = ? WHERE id = ?", id("auth_group", "t5-group"), userId);
        jdbc.update("INSERT INTO auth_user_menus (users, menus) VALUES (?, ?)", userId, id("meta_menu", "t5-a"));
        jdbc.update("INSERT INTO auth_user_roles (users, roles) VALUES (?, ?)", userId, id("auth_role", "t5-role"));
        jdbc.update("INSERT INTO auth_role_menus (roles, menus) VALUES (?, ?)", id("auth_role", "t5-role"), id("meta_menu", "t5-b"));
        jdbc.update("INSERT INTO auth_group_menus (`groups`, menus) VALUES (?, ?)", id("auth_group", "t5-group"), id("meta_menu", "t5-c"));
        JsonNode tree = user.get("/api/runtime/menu/all").path("data");
        // findValuesAsText walks the tree depth first, so A, B, C shows that B sits under A and
        // that D is absent.
        assertThat(tree.findValuesAsText("title")).containsExactly("A", "B", "C");
        assertThat(tree.get(0).path("children").get(0).path("title").asText()).isEqualTo("B");
        // C's entry takes its type, form, from the view its action opens.
        assertThat(tree.get(1).path("type").asText()).isEqualTo("form");
    }

    @Test
    void searchRunsEachSelectWithItsFieldsAndLimit() throws Exception {
        // Three items with qty 1 to 3 and codes sharing the t5s prefix; the role inserted next
        // matches the same search term.
        for (int i = 1; i <= 3; i++) {
            jdbc.update("INSERT INTO test_views_item (code, name, qty, created_on) VALUES (?, ?, ?, NOW())", "t5s-" + i, "t5s-" + i, i);
        }
        jdbc.update("INSERT INTO auth_role (code, name) VALUES ('t5s-role', 'T5 role')");
        Client admin = admin();
        JsonNode answer = admin.post("/api/search", Map.of("page", 1, "data", Map.of("__name", "test-views-search", "code", "t5s")));
        // total counts all four matches, but data holds three: two items, highest code first,
        // followed by the role. The item select therefore returns fewer rows than the total
        // counts.
        assertThat(answer.path("total").asInt()).isEqualTo(4);
        JsonNode data = answer.path("data");
        assertThat(data.findValuesAsText("label")).containsExactly("t5s-3", "t5s-2", "T5 role");
        // An item row carries only id, its selected qty field and the label, in that order.
        assertThat(data.get(0).toString()).isEqualTo("{\"id\":" + id("test_views_item", "t5s-3") + ",\"qty\":3,\"label\":\"t5s-3\"}");
        // __selected narrows the search to the listed models, so the role drops out.
        Map<String, Object> selected = Map.of("__name", "test-views-search", "code", "t5s", "__selected", List.of(M));
        assertThat(admin.post("/api/search", Map.of("page", 1, "data", selected)).path("data").findValuesAsText("label")).containsExactly("t5s-3", "t5s-2");
        // With no search term in code, the answer holds no rows.
        assertThat(admin.post("/api/search", Map.of("data", Map.of("__name", "test-views-search"))).path("data").size()).isZero();
    }

    @Test
    void chartRunsItsDatasetWithTheRequestValues() throws Exception {
        for (int i = 1; i <= 4; i++) {
            jdbc.update("INSERT INTO test_views_item (code, qty) VALUES (?, ?)", "t5c-" + i, i * 10);
        }
        // prefix and context.min are request values passed to the chart's dataset. With qty 10,
        // 20, 30 and 40 and min 15, only t5c-2 and t5c-3 come back, and t5c-1 falls below min.
        Map<String, Object> data = Map.of("name", "test-views-chart", "prefix", "t5c-%", "context", Map.of("min", 15));
        JsonNode answer = admin().post("/api/meta/chart", Map.of("data", data)).path("data");
        assertThat(answer.path("view").path("chartType").asText()).isEqualTo("bar");
        assertThat(answer.path("dataset").toString()).isEqualTo("[{\"code\":\"t5c-2\",\"qty\":20},{\"code\":\"t5c-3\",\"qty\":30}]");
        // An unknown chart name answers a plain not-found string as data.
        assertThat(admin().post("/api/meta/chart", Map.of("data", Map.of("name", "t5-nope"))).path("data").asText()).isEqualTo("找不到图表信息");
    }
}
