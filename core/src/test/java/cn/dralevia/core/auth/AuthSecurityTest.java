/*
 * Checks that a fresh user is refused each of read, create, write and remove on a test model until
 * a permission grants it. Grants are made directly to the user, through a role, through a group,
 * and finally with a package pattern. Helpers insert rows with JDBC and link each permission row
 * to its owner through a join table. Each step asserts the answer code and, for refusals, the
 * message.
 */
package cn.dralevia.core.auth;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.util.PasswordUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

class AuthSecurityTest extends ApiTestBase {

    /**
     * MODEL is the model's class name; REC is its REST path, which the searches, creates, writes
     * and removes below all use.
     */
    static final String MODEL = "cn.dralevia.core.test.TestRec", REC = "/api/rest/" + MODEL;

    long insert(String table, Map<String, Object> values) {
        // Inserts only the given columns and returns the generated id column as a long.
        return new SimpleJdbcInsert(jdbc).withTableName(table).usingGeneratedKeyColumns("id")
                .usingColumns(values.keySet().toArray(String[]::new)).executeAndReturnKey(values).longValue();
    }

    long permission(String object, String flag) {
        // Builds a permission named p-plus-flag on the given object with only that one flag set
        // true; for example, permission(MODEL, "canRead") sets canRead and returns the new row's
        // id.
        return insert("auth_permission", Map.of("name", "p-" + flag, "object", object, flag, true));
    }

    void link(String table, String owner, long ownerId, long permission) {
        // The table and owner column are spliced into the SQL, so callers pass one of the join
        // tables below with its matching owner column.
        jdbc.update("INSERT INTO " + table + " (" + owner + ", permissions) VALUES (?, ?)", ownerId, permission);
    }

    void assertAnswer(JsonNode answer, int code, String message) {
        assertThat(answer.path("code").asInt()).as(answer.toString()).isEqualTo(code);
        // A null message skips the body check; successes pass null because only the code matters
        // there.
        if (message != null) {
            assertThat(answer.path("data").asText()).isEqualTo(message);
        }
    }

    @Test
    void eachAccessIsRefusedUntilAPermissionGrantsIt() throws Exception {
        // The nanosecond remainder keeps the code to "sec" plus at most five digits while varying
        // between runs, so repeated runs do not reuse a user code.
        String code = "sec" + System.nanoTime() % 100000, salt = PasswordUtil.generateSalt();
        long user = insert("auth_user", Map.of("code", code, "name", code, "password_salt", salt,
                "password", PasswordUtil.hashPassword("Sec!1234", salt)));
        long rec = insert("test_rec", Map.of("code", code));
        Client client = new Client();
        assertAnswer(client.login(code, "Sec!1234"), 200, null);
        Map<String, Object> search = Map.of("data", Map.of()), create = Map.of("data", Map.of("code", code + "n")),
                write = Map.of("data", Map.of("id", rec, "qty", 2)), remove = Map.of("records", List.of(Map.of("id", rec)));

        // With no permission at all, even a search is refused.
        assertAnswer(client.post(REC + "/search", search), 403, "您无权读取此资源");
        link("auth_user_permissions", "users", user, permission(MODEL, "canRead"));
        assertAnswer(client.post(REC + "/search", search), 200, null);
        assertAnswer(client.post(REC, create), 403, "您无权创建此资源");

        long role = insert("auth_role", Map.of("name", "r" + code));
        jdbc.update("INSERT INTO auth_user_roles (users, roles) VALUES (?, ?)", user, role);
        // The role is linked to the user first, so this create permission reaches the user only
        // through the role.
        link("auth_role_permissions", "roles", role, permission(MODEL, "canCreate"));
        assertAnswer(client.post(REC, create), 200, null);
        assertAnswer(client.send("PUT", REC, write), 403, "您无权修改此资源");

        long group = insert("auth_group", Map.of("name", "g" + code));
        jdbc.update("UPDATE auth_user SET `group` = ? WHERE id = ?", group, user);
        // The user is moved into the group before the group gets the write permission.
        link("auth_group_permissions", "groups", group, permission(MODEL, "canWrite"));
        assertAnswer(client.send("PUT", REC, write), 200, null);
        assertAnswer(client.post(REC + "/removeAll", remove), 403, "您无权删除此资源");

        // This permission names a package pattern rather than the model, and the success that
        // follows shows it still covers TestRec.
        link("auth_user_permissions", "users", user, permission("cn.dralevia.core.test.*", "canRemove"));
        assertAnswer(client.post(REC + "/removeAll", remove), 200, null);
    }
}
