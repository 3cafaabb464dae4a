/*
 * Checks what the first start leaves in the test database, and that a second start on the same
 * database changes nothing. The first test gathers every table named in the model XML files and
 * checks each exists. It then checks the admin password hash, a column comment and default, a
 * seeded sequence, each view, action and menu of the shipped view file, the keys of two seed CSV
 * files, the settings read, and the scheduled job. The second test snapshots row counts and the
 * admin password, empties TableStore's caches, runs a second application context, and compares.
 */
package cn.dralevia.core.module;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.AppEntry;
import cn.dralevia.core.meta.schema.ObjectViews;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.util.PasswordUtil;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.XmlUtil;

import com.google.common.cache.Cache;

import jakarta.annotation.Resource;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class StartTest extends ApiTestBase {

    /**
     * Tables counted in the snapshot; their row counts must stay the same across a second start.
     */
    private static final List<String> SEEDED = List.of("auth_user", "meta_view", "meta_action", "meta_api", "meta_menu",
            "meta_select", "meta_select_item", "meta_config", "meta_schedule", "meta_sequence");

    @Resource
    private Scheduler scheduler;

    @Resource
    private ApplicationContext context;

    @Test
    void firstStartWritesTablesAdminViewsDataSettingsAndJobs() throws Exception {
        List<String> tables = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        for (var model : new PathMatchingResourcePatternResolver().getResources("classpath*:models/*.xml")) {
            Element root = factory.newDocumentBuilder().parse(model.getInputStream()).getDocumentElement();
            // Table names come from the name attribute of table elements and the table attribute
            // of many-to-many elements.
            for (String[] tag : new String[][] {{"table", "name"}, {"many-to-many", "table"}}) {
                NodeList list = root.getElementsByTagName(tag[0]);
                for (int i = 0; i < list.getLength(); i++) {
                    tables.add(((Element) list.item(i)).getAttribute(tag[1]));
                }
            }
        }
        // getAttribute gives an empty string when the attribute is absent, so those entries are
        // dropped before comparing.
        tables.removeIf(String::isEmpty);
        assertThat(tables).contains("auth_user", "auth_user_roles", "meta_schedule");
        // DB is the schema name of the test database; every collected table must be present there.
        assertThat(jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = ?",
                String.class, DB)).containsAll(tables);

        Map<String, Object> admin = jdbc.queryForMap("SELECT * FROM auth_user WHERE code = 'admin'");
        assertThat(admin.get("password")).isEqualTo(PasswordUtil.hashPassword(ADMIN_PASSWORD, (String) admin.get("password_salt")));
        // Both the comment and the default contain a single quote and are checked as
        // information_schema reports them.
        assertThat(jdbc.queryForMap("SELECT column_comment, column_default FROM information_schema.columns WHERE table_schema = ?"
                + " AND table_name = 'test_import' AND column_name = 'remark'", DB)).containsValues("Ann's remark", "'n''a'");
        // containsValues ignores which column holds which value, so only the set of four values is
        // checked.
        assertThat(jdbc.queryForMap("SELECT prefix, padding, increment_by, next_value FROM meta_sequence WHERE name = 't3a_seq'"))
                .containsValues("T", 4, 2, 10L);

        ObjectViews shipped = XmlUtil.unmarshal(new ClassPathResource("views/Core.xml").getContentAsString(StandardCharsets.UTF_8));
        // Each shipped view must appear exactly once under its name and type.
        shipped.getViews().forEach(v -> assertThat(count("meta_view WHERE name = ? AND type = ?", v.getName(), v.getType())).isOne());
        shipped.getActions().forEach(a -> assertThat(count("meta_action WHERE name = ?", a.getName())).isOne());
        // A menu without a parent matches only a row with a null parent. One with a parent matches
        // only when its parent column points at the row of that name, so each menu must appear
        // exactly once.
        shipped.getMenus().forEach(m -> assertThat(count("meta_menu WHERE name = ? AND (parent IS NULL AND ? IS NULL"
                + " OR parent = (SELECT id FROM meta_menu WHERE name = ?))", m.getName(), m.getParent(), m.getParent())).isOne());

        for (String table : List.of("meta_config", "meta_schedule")) {
            String[] lines = new ClassPathResource("data-init/input/" + table + ".csv").getContentAsString(StandardCharsets.UTF_8).split("\n");
            for (int i = 1; i < lines.length; i++) {
                String key = lines[i].split(",")[0];
                assertThat(count(table + " WHERE " + (table.equals("meta_config") ? "`key`" : "name") + " = ?", key)).as(key).isOne();
            }
        }
        // The setting read through MetaConfigService must equal the stored row.
        assertThat(MetaConfigService.get("application.title", null))
                .isEqualTo(jdbc.queryForObject("SELECT value FROM meta_config WHERE `key` = 'application.title'", String.class));
        assertThat(scheduler.isStarted()).isTrue();
        assertThat(scheduler.checkExists(JobKey.jobKey("force_password_change", "meta_schedule"))).isTrue();
    }

    @Test
    void secondStartOnTheSameDatabaseAddsNothing() throws Exception {
        List<Object> before = snapshot();
        // The static caches are emptied by reflection so the second context does not find entries
        // left by the first one.
        for (String cache : List.of("TABLES", "MODELS", "M2M")) {
            Field field = TableStore.class.getDeclaredField(cache);
            field.setAccessible(true);
            ((Cache<?, ?>) field.get(null)).invalidateAll();
        }
        // Port 0, a separate scheduler name and the test upload folder let the second context run
        // beside the first on the same database; try-with-resources closes it.
        try (ConfigurableApplicationContext second = new SpringApplicationBuilder(AppEntry.class).properties("server.port=0",
                "spring.datasource.url=" + DB_URL, "spring.quartz.scheduler-name=t3aSecond",
                "file.upload.dir=" + System.getProperty("java.io.tmpdir") + "/" + DB + "-upload").run()) {
            // The second context has its own scheduler bean.
            assertThat(second.getBean(Scheduler.class)).isNotSameAs(scheduler);
        } finally {
            // SpringUtil is pointed back at this test's context after the second one closes.
            new SpringUtil().setApplicationContext(context);
        }
        assertThat(snapshot()).isEqualTo(before);
    }

    private List<Object> snapshot() {
        // Row counts of each seeded table, in SEEDED order, followed by the admin's password and
        // salt.
        List<Object> all = new ArrayList<>(SEEDED.stream().map(t -> (Object) count(t)).toList());
        all.add(jdbc.queryForMap("SELECT password, password_salt FROM auth_user WHERE code = 'admin'"));
        return all;
    }

    private int count(String from, Object... params) {
        // The from text is spliced after FROM and may carry a WHERE clause, as in
        // count("meta_action WHERE name = ?", name).
        return jdbc.queryForObject("SELECT count(*) FROM " + from, Integer.class, params);
    }
}
