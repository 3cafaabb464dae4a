/*
 * Tests the generic REST endpoint for the TestRec model and its tag and line models. It covers
 * search with paging, ordering, field selection and criteria; saves with validation and child
 * collections; reads; bulk delete; sequence numbers under concurrency; and encrypted and masked
 * columns. A fresh admin client signs in before each test. Each test takes unique codes from a
 * shared counter and filters by them, so rows left by other tests don't disturb its results. Small
 * helpers post a record, check the reply code and take the first saved id, so most steps read as
 * one call and one assertion.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;
import cn.dralevia.core.util.AesUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestControllerTest extends ApiTestBase {

    /**
     * A POST to this path saves a record; /search, /removeAll and /{id} are appended for the other
     * operations.
     */
    static final String REC = "/api/rest/cn.dralevia.core.test.TestRec";
    /**
     * Static, so codes stay unique across all test methods in one run, even though JUnit creates a
     * new instance for each method.
     */
    static final AtomicInteger N = new AtomicInteger();

    Client admin;

    @BeforeEach
    void signIn() throws Exception {
        admin = admin();
    }

    /**
     * Codes look like rc1, rc2, and so on; save tests append up to two characters and must stay
     * within the ten-character limit checked below.
     */
    String code() {
        return "rc" + N.incrementAndGet();
    }

    JsonNode save(Object data) throws Exception {
        return admin.post(REC, Map.of("data", data));
    }

    /**
     * When the code is not 200, the assertion fails with the whole reply as its description.
     * Otherwise returns data[0].id, or 0 when that path is missing.
     */
    long id(JsonNode answer) {
        assertThat(answer.path("code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer.at("/data/0/id").asLong();
    }

    /**
     * Creates a tag through the REST endpoint and returns its id.
     */
    long tag(String name) throws Exception {
        return id(admin.post("/api/rest/cn.dralevia.core.test.TestRecTag", Map.of("data", Map.of("name", name))));
    }

    /**
     * Collects every code value found anywhere under data, nested nodes included.
     */
    List<String> codes(JsonNode answer) {
        return answer.path("data").findValuesAsText("code");
    }

    @Test
    void searchPagesOrdersSelectsAndFilters() throws Exception {
        String p = code();
        long t1 = tag("t1" + p), t2 = tag("t2" + p);
        // x1 and x2 point to tag t1 and x3 to t2; each record has one line, l1 to l3, and links to
        // both tags in the many-to-many.
        for (int i = 1; i <= 3; i++) {
            save(Map.of("code", p + "x" + i, "qty", i, "tag", Map.of("id", i == 3 ? t2 : t1),
                    "lines", List.of(Map.of("name", "l" + i)), "tags", List.of(Map.of("id", t1), Map.of("id", t2))));
        }
        Map<String, Object> like = Map.of("fieldName", "code", "operator", "like", "value", p + "x");
        // Page 1 with a limit of 2, sorted by qty descending through the minus prefix, returns x3
        // then x2 while total still counts three.
        JsonNode page = admin.post(REC + "/search", Map.of("page", 1, "limit", 2, "orderBy", List.of("-qty"),
                "fields", List.of("code", "tag", "lines", "tags"), "data", Map.of("criteria", List.of(like))));
        assertThat(page.path("total").asInt()).as(page.toString()).isEqualTo(3);
        assertThat(codes(page)).containsExactly(p + "x3", p + "x2");
        JsonNode first = page.at("/data/0");
        // The many-to-one tag comes back as an object with id and name, and lines and tags as
        // arrays of objects.
        assertThat(first.path("tag").path("id").asLong()).isEqualTo(t2);
        assertThat(first.path("tag").path("name").asText()).isEqualTo("t2" + p);
        assertThat(first.at("/lines/0/name").asText()).isEqualTo("l3");
        assertThat(first.path("tags").findValuesAsText("name")).containsExactlyInAnyOrder("t1" + p, "t2" + p);

        // or joins its criteria: code x1 or qty of at least 3 gives x1 and x3.
        Map<String, Object> or = Map.of("operator", "or", "criteria", List.of(
                Map.of("fieldName", "code", "operator", "=", "value", p + "x1"),
                Map.of("fieldName", "qty", "operator", ">=", "value", 3)));
        // Each key is one extra criterion joined by AND with the prefix like, and each value lists
        // the expected suffixes in code order. For example, between 2 and 3 is inclusive and gives
        // x2 and x3, and not around qty below 2 also leaves x2 and x3.
        Map<Object, List<Integer>> cases = Map.of(or, List.of(1, 3),
                Map.of("fieldName", "qty", "operator", "in", "value", List.of(1, 2)), List.of(1, 2),
                Map.of("fieldName", "qty", "operator", "between", "value", 2, "value2", 3), List.of(2, 3),
                Map.of("fieldName", "code", "operator", "notLike", "value", "x2"), List.of(1, 3),
                Map.of("fieldName", "tag", "operator", "=", "value", Map.of("id", t2)), List.of(3),
                Map.of("fieldName", "tag.name", "operator", "=", "value", "t2" + p), List.of(3),
                Map.of("operator", "not", "criteria", List.of(Map.of("fieldName", "qty", "operator", "<", "value", 2))), List.of(2, 3),
                Map.of("fieldName", "mobile", "operator", "isNull"), List.of(1, 2, 3));
        for (var c : cases.entrySet()) {
            assertThat(codes(admin.post(REC + "/search", Map.of("orderBy", List.of("code"),
                    "data", Map.of("criteria", List.of(like, c.getKey()))))))
                    .as(c.getKey().toString()).containsExactlyElementsOf(c.getValue().stream().map(i -> p + "x" + i).toList());
        }
        // _domain is a query fragment on self with named parameters bound from _domainContext:
        // codes x1 or x3 with qty above 1 leaves only x3.
        assertThat(codes(admin.post(REC + "/search", Map.of("data", Map.of("criteria", List.of(like),
                "_domain", "self.code IN (:codes) AND self.qty > :q",
                "_domainContext", Map.of("codes", List.of(p + "x1", p + "x3"), "q", 1)))))).containsExactly(p + "x3");
        // A criterion path can cross two relations, from line to rec to tag.
        JsonNode lines = admin.post("/api/rest/cn.dralevia.core.test.TestRecLine/search", Map.of("fields", List.of("name"), "data",
                Map.of("criteria", List.of(Map.of("fieldName", "rec.tag.name", "operator", "=", "value", "t2" + p))))).path("data");
        assertThat(lines.findValuesAsText("name")).as(lines.toString()).containsExactly("l3");
        // A relation field can also be compared with a bare id instead of an object.
        lines = admin.post("/api/rest/cn.dralevia.core.test.TestRecLine/search", Map.of("fields", List.of("name"), "data",
                Map.of("criteria", List.of(Map.of("fieldName", "rec.tag", "operator", "=", "value", t2))))).path("data");
        assertThat(lines.findValuesAsText("name")).as(lines.toString()).containsExactly("l3");
        assertThat(codes(admin.post("/api/rest/cn.dralevia.core.auth.db.AuthUser/search", Map.of("data", Map.of("criteria",
                List.of(Map.of("fieldName", "code", "operator", "=", "value", "admin"))))))).containsExactly("admin");

        // An unknown model answers code 400 with a message, and the whole body is compared.
        assertThat(admin.post("/api/rest/no.Such/search", Map.of()).toString()).isEqualTo("{\"code\":400,\"data\":\"model no.Such不存在\"}");
    }

    @Test
    void saveValidatesNumbersAndKeepsChildren() throws Exception {
        String c = code();
        // The code must be present and between 3 and 10 characters long; each rule has its own
        // message.
        assertThat(save(Map.of("code", "")).path("data").asText()).isEqualTo("请输入编码");
        assertThat(save(Map.of("code", "ab")).path("data").asText()).isEqualTo("编码长度必须要大于等于3");
        assertThat(save(Map.of("code", "abcdefghijk")).path("data").asText()).isEqualTo("编码长度必须要小于等于10");
        // Reads the next sequence value before saving, so the generated seq can be predicted.
        long next = jdbc.queryForObject("SELECT next_value FROM meta_sequence WHERE name = 'test.rec'", Long.class);
        // records saves several rows in one call. The first row gets R plus the value padded to
        // four digits (a next value of 7 gives R0007), while an explicit seq X is kept.
        id(admin.post(REC, Map.of("records", List.of(Map.of("code", c), Map.of("code", c + "b", "seq", "X")))));
        assertThat(jdbc.queryForList("SELECT seq FROM test_rec WHERE code LIKE ? ORDER BY id", String.class, c + "%"))
                .containsExactly("R%04d".formatted(next), "X");
        // Codes must be unique, and the message names the duplicate.
        assertThat(save(Map.of("code", c)).path("data").asText()).isEqualTo("编码 " + c + " 已存在");
        // Inserted with plain SQL, so the alias check must look at the alias_code column itself.
        jdbc.update("INSERT INTO test_rec (code, alias_code) VALUES (?, 'dup')", c + "d");
        assertThat(save(Map.of("code", c + "e", "alias", "dup")).path("data").asText()).isEqualTo("别名 dup 已存在");

        long t1 = tag("a" + c), t2 = tag("b" + c);
        long id = id(save(Map.of("code", c + "c", "lines", List.of(Map.of("name", "l1"), Map.of("name", "l2")),
                "tags", List.of(Map.of("id", t1), Map.of("id", t2)))));
        List<Long> lines = jdbc.queryForList("SELECT id FROM test_rec_line WHERE rec = ? ORDER BY id", Long.class, id);
        assertThat(lines).hasSize(2);
        assertThat(jdbc.queryForList("SELECT tags FROM test_rec_tags WHERE recs = ?", Long.class, id)).containsExactlyInAnyOrder(t1, t2);
        // The stamps are backdated and cleared, so the checks after the PUT prove the update wrote
        // them again.
        jdbc.update("UPDATE test_rec SET updated_on = '2000-01-01', updated_by = NULL WHERE id = ?", id);
        // The PUT sends one existing line renamed and only t2. Afterwards the second line and the
        // t1 link are gone, so the sent collections replace the stored ones.
        JsonNode put = admin.send("PUT", REC, Map.of("data", Map.of("id", id, "qty", 7,
                "lines", List.of(Map.of("id", lines.get(0), "name", "l1b")), "tags", List.of(Map.of("id", t2)))));
        assertThat(put.path("code").asInt()).as(put.toString()).isEqualTo(200);
        // fresh is the comparison's result, which the database returns as a number, 1 when
        // updated_on is within the last minute.
        Map<String, Object> stamps = jdbc.queryForMap("SELECT updated_on > NOW() - INTERVAL 1 MINUTE AS fresh, updated_by FROM test_rec WHERE id = ?", id);
        assertThat(stamps).containsEntry("updated_by", jdbc.queryForObject("SELECT id FROM auth_user WHERE code = 'admin'", Long.class));
        assertThat(((Number) stamps.get("fresh")).intValue()).isEqualTo(1);
        assertThat(jdbc.queryForList("SELECT name FROM test_rec_line WHERE rec = ?", String.class, id)).containsExactly("l1b");
        assertThat(jdbc.queryForList("SELECT tags FROM test_rec_tags WHERE recs = ?", Long.class, id)).containsExactly(t2);

        // A record read back and sent again with only qty changed must save, and its tag links
        // stay as they were.
        ObjectNode read = (ObjectNode) admin.post(REC + "/" + id, Map.of()).path("data");
        read.put("qty", 8);
        JsonNode back = admin.send("PUT", REC, Map.of("data", read));
        assertThat(back.path("code").asInt()).as(back.toString()).isEqualTo(200);
        assertThat(jdbc.queryForObject("SELECT qty FROM test_rec WHERE id = ?", Integer.class, id)).isEqualTo(8);
        assertThat(jdbc.queryForList("SELECT tags FROM test_rec_tags WHERE recs = ?", Long.class, id)).containsExactly(t2);
    }

    @Test
    void concurrentSavesTakeDistinctSequenceNumbers() throws Exception {
        // Sixteen saves run on eight threads. Each reply must be 200, and the sixteen seq values
        // must all differ, so concurrent saves never get the same sequence number.
        String c = code();
        List<Callable<JsonNode>> saves = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String code = c + "q" + i;
            saves.add(() -> save(Map.of("code", code)));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (Future<JsonNode> saved : pool.invokeAll(saves)) {
                id(saved.get());
            }
        } finally {
            // invokeAll has already waited for every task, so shutdown only releases the threads.
            pool.shutdown();
        }
        assertThat(jdbc.queryForList("SELECT seq FROM test_rec WHERE code LIKE ?", String.class, c + "q%"))
                .hasSize(16).doesNotHaveDuplicates();
    }

    @Test
    void readOneWithAndWithoutFields() throws Exception {
        String c = code();
        long t = tag("r" + c);
        long id = id(save(Map.of("code", c, "qty", 4, "tag", Map.of("id", t))));
        // With fields, only id and the named fields come back, and the tag is expanded to id and
        // name. The expected map goes through writeValueAsString and readTree so that both sides
        // compare as the same JSON node types.
        JsonNode some = admin.post(REC + "/" + id, Map.of("fields", List.of("code", "tag"))).path("data");
        assertThat(some).isEqualTo(mapper.readTree(mapper.writeValueAsString(
                Map.of("id", id, "code", c, "tag", Map.of("id", t, "name", "r" + c)))));
        // Without fields, every column comes back and the tag is just its id.
        JsonNode all = admin.post(REC + "/" + id, Map.of()).path("data");
        assertThat(all.path("tag").asLong()).isEqualTo(t);
        assertThat(all.has("created_on") && all.path("qty").asInt() == 4).as(all.toString()).isTrue();
    }

    @Test
    void removeAllDeletesTheGivenIds() throws Exception {
        long a = id(save(Map.of("code", code()))), b = id(save(Map.of("code", code()))), c = id(save(Map.of("code", code())));
        JsonNode answer = admin.post(REC + "/removeAll", Map.of("records", List.of(Map.of("id", a), Map.of("id", b))));
        assertThat(answer.path("code").asInt()).as(answer.toString()).isEqualTo(200);
        // Only c remains after a and b are removed.
        assertThat(jdbc.queryForList("SELECT id FROM test_rec WHERE id IN (?, ?, ?)", Long.class, a, b, c)).containsExactly(c);
    }

    @Test
    void maskedColumnsAreEncryptedAndMasked() throws Exception {
        String c = code();
        long id = id(save(Map.of("code", c, "secret", "s3cret", "mobile", "13812345678")));
        // The stored column holds text that differs from the value and decrypts to it with
        // AesUtil.
        String stored = jdbc.queryForObject("SELECT secret FROM test_rec WHERE id = ?", String.class, id);
        assertThat(AesUtil.decrypt(stored)).isNotEqualTo(stored).isEqualTo("s3cret");
        JsonNode found = admin.post(REC + "/search", Map.of("fields", List.of("secret", "mobile"),
                "data", Map.of("criteria", List.of(Map.of("fieldName", "code", "operator", "=", "value", c))))).at("/data/0");
        // Search returns secret decrypted but masks mobile to its first three and last four
        // digits. Reading by id returns mobile in full.
        assertThat(found.path("secret").asText()).as(found.toString()).isEqualTo("s3cret");
        assertThat(found.path("mobile").asText()).isEqualTo("138****5678");
        JsonNode read = admin.post(REC + "/" + id, Map.of("fields", List.of("secret", "mobile"))).path("data");
        assertThat(read.path("secret").asText()).isEqualTo("s3cret");
        assertThat(read.path("mobile").asText()).isEqualTo("13812345678");
    }
}
