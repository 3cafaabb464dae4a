/*
 * Runs server-side actions through the admin client's POST to /api/meta/action and checks both the
 * JSON replies and the database rows they leave behind. Each test names an action either as a
 * controller-and-method string or as a stored action name, passes a context map, and reads the
 * data node of the reply. The tests cover password validation and change, loading and saving
 * configuration entries, restoring views and then opening a named action, and reloading jobs with
 * the job switch on and off. Shared settings and environment changes are put back in finally
 * blocks, so later tests start from the same state.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.PasswordUtil;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Resource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

class MetaActionTest extends ApiTestBase {

    /**
     * Injected so a test can push a property source ahead of all others and remove it again
     * afterwards.
     */
    @Resource
    ConfigurableEnvironment environment;

    /**
     * Nests the context under data.context, the shape the action endpoint reads. Returns the
     * reply's data node, or Jackson's missing node when there is none, so callers can chain path()
     * without null checks.
     */
    JsonNode action(String action, Map<String, Object> context) throws Exception {
        return admin().post("/api/meta/action", Map.of("action", action, "data", Map.of("context", context))).path("data");
    }

    @Test
    void passwordActionsAnswerTheValueOrTheirErrors() throws Exception {
        // A bare user row; its id is only needed for the success case, because only the valid map
        // below carries an id.
        jdbc.update("INSERT INTO auth_user (code, name) VALUES ('t5-pw', 'P')");
        Long id = jdbc.queryForObject("SELECT id FROM auth_user WHERE code = 't5-pw'", Long.class);
        // Both actions must reject the same four bad inputs with the same messages, so the loop
        // runs identical checks against each action name.
        for (String method : new String[] { "validation", "changePassword" }) {
            String name = "cn.dralevia.core.web.AuthUserController:" + method;
            assertThat(action(name, Map.of("newPassword", "", "chkPassword", "x")).path("error").asText()).isEqualTo("请输入新密码");
            assertThat(action(name, Map.of("newPassword", "x", "chkPassword", "")).path("error").asText()).isEqualTo("请输入确认");
            // On a mismatch the reply carries only the error and no values node.
            JsonNode mismatch = action(name, Map.of("newPassword", "abc", "chkPassword", "abd"));
            assertThat(mismatch.path("error").asText()).isEqualTo("新密码和确认密码不一致");
            assertThat(mismatch.has("values")).isFalse();
            // Matching but weak passwords fail the password rule. The expected text comes from
            // PasswordUtil, so the test follows any change to that message.
            assertThat(action(name, Map.of("newPassword", "abc", "chkPassword", "abc")).path("error").asText())
                    .isEqualTo(PasswordUtil.PASSWORD_ERROR_MESSAGE);
        }
        // Eight characters mixing upper and lower case, a digit and a symbol pass the rule. The
        // same map goes to both actions.
        Map<String, Object> valid = Map.of("id", id, "newPassword", "Abcdef1!", "chkPassword", "Abcdef1!");
        JsonNode checked = action("cn.dralevia.core.web.AuthUserController:validation", valid);
        // validation answers the accepted password under values.transientPassword.
        assertThat(checked.path("values").path("transientPassword").asText()).isEqualTo("Abcdef1!");
        assertThat(action("cn.dralevia.core.web.AuthUserController:changePassword", valid).path("info").asText()).isEqualTo("修改密码成功");
        // The hash is recomputed from the row's own salt, so the check holds whatever salt
        // changePassword generated.
        Map<String, Object> row = jdbc.queryForMap("SELECT password, password_salt FROM auth_user WHERE id = ?", id);
        assertThat(row.get("password")).isEqualTo(PasswordUtil.hashPassword("Abcdef1!", (String) row.get("password_salt")));
    }

    @Test
    void settingsAreLoadedAndSaved() throws Exception {
        // Read straight from meta_config so the loaded value can be compared here and restored in
        // the finally block.
        String title = jdbc.queryForObject("SELECT `value` FROM meta_config WHERE `key` = 'application.title'", String.class);
        JsonNode loaded = action("cn.dralevia.core.web.ConfigController:loadData", Map.of());
        assertThat(loaded.path("attrs").path("application.title").path("value").asText()).isEqualTo(title);
        // Kept so the finally block can restore application.log.web.
        String web = jdbc.queryForObject("SELECT `value` FROM meta_config WHERE `key` = 'application.log.web'", String.class);
        try {
            // A HashMap is used because Map.of rejects null values, and a null for
            // application.log.web is the case under test.
            Map<String, Object> context = new java.util.HashMap<>(Map.of("application.title", "t5-title"));
            context.put("application.log.web", null);
            JsonNode saved = action("cn.dralevia.core.web.ConfigController:saveData", context);
            assertThat(saved.path("info").asText()).isEqualTo("保存成功");
            assertThat(MetaConfigService.get("application.title", null)).isEqualTo("t5-title");
            // After a null is saved, get answers a non-null empty string for the key rather than
            // the null default passed in.
            assertThat(MetaConfigService.get("application.log.web", null)).isEmpty();
        } finally {
            // Restores both keys even when an assertion above failed.
            action("cn.dralevia.core.web.ConfigController:saveData", Map.of("application.title", title, "application.log.web", web));
        }
    }

    @Test
    void restoreAllRewritesTheViewsAndANamedActionOpensItsView() throws Exception {
        // Changes the stored XML of test-views-form so that restoreAll has something to put back.
        jdbc.update("UPDATE meta_view SET xml = REPLACE(xml, 'title=\"T\"', 'title=\"X\"') WHERE name = 'test-views-form'");
        // With the action row deleted, opening it by name answers a plain not-found string as data
        // instead of an object.
        jdbc.update("DELETE FROM meta_action WHERE name = 'test-views-open'");
        assertThat(action("test-views-open", Map.of()).asText()).isEqualTo("找不到 Action test-views-open");
        // restoreAll must recreate both the view XML and the deleted action; the next lines check
        // each.
        assertThat(action("cn.dralevia.core.web.MetaController:restoreAll", Map.of()).path("notify").asText()).isEqualTo("重新加载视图成功");
        assertThat(jdbc.queryForObject("SELECT xml FROM meta_view WHERE name = 'test-views-form'", String.class)).contains("title=\"T\"");
        // The restored action answers a view node that carries the model and a list of views, the
        // first being the form.
        JsonNode view = action("test-views-open", Map.of()).path("view");
        assertThat(view.path("model").asText()).isEqualTo("cn.dralevia.test.TestViewsItem");
        assertThat(view.path("views").get(0).path("name").asText()).isEqualTo("test-views-form");
    }

    @Test
    void jobReloadAnswersOrSaysJobsAreOff() throws Exception {
        String reload = "cn.dralevia.core.web.JobController:reload";
        assertThat(action(reload, Map.of()).path("notify").asText()).isEqualTo("重新加载定时任务成功");
        // addFirst gives this source top priority, so job.enabled reads false for as long as the
        // source stays registered.
        environment.getPropertySources().addFirst(new MapPropertySource("t5", Map.of("job.enabled", "false")));
        try {
            assertThat(action(reload, Map.of()).path("error").asText()).isEqualTo("定时任务未启用");
        } finally {
            // Removing the source by its name brings back the earlier job.enabled value for other
            // tests.
            environment.getPropertySources().remove("t5");
        }
    }
}
