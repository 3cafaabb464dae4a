/*
 * Checks the file endpoints. An upload stores the bytes under the test upload folder and adds a
 * meta_file row with a cleaned name, type and size. Preview and download then serve the bytes
 * back, download names the file in a UTF-8 filename* parameter, and unknown ids give 404. It also
 * checks that a missing file, an empty file and an HTML file are refused without adding a row. The
 * multipart helper is shared with ExcelTest.
 */
package cn.dralevia.core.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FileTest extends ApiTestBase {

    /** A multipart body with one file part, built by hand. */
    static HttpRequest.Builder multipart(HttpRequest.Builder request, String name, String fileName, byte[] content) {
        // The nanosecond timestamp gives a boundary that is unlikely to appear inside the content.
        String boundary = "b" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The part headers end with an empty line, CRLF CRLF, before the raw content.
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        out.writeBytes(content);
        // The content is followed by CRLF and the closing boundary, which carries two trailing
        // dashes.
        out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        return request.header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()));
    }

    JsonNode upload(Client client, String fileName, String content) throws Exception {
        // Sends the text as UTF-8 bytes to the meta_file upload endpoint and parses the JSON
        // answer.
        return mapper.readTree(client.send(multipart(client.request("/api/rest/meta_file/upload"), "file", fileName,
                content.getBytes(UTF_8))).body());
    }

    @Test
    void uploadStoresTheFileAndItsRowThenPreviewAndDownloadServeIt() throws Exception {
        Client admin = admin();
        // The name holds path segments and angle brackets. The row shows the folder part dropped
        // and each bracket replaced by an underscore, giving a_b_.txt.
        JsonNode data = upload(admin, "../dir/a<b>.txt", "hello").path("data");
        long id = data.path("id").asLong();
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM meta_file WHERE id = ?", id);
        assertThat(row).containsEntry("file_name", "a_b_.txt").containsEntry("file_type", "text/plain")
                .containsEntry("file_size", 5L).containsEntry("file_size_text", "5 bytes");
        // The stored path keeps the extension but neither a slash nor the sent name, so the file
        // is saved under a generated name.
        assertThat(data.path("file_path").asText()).isEqualTo(row.get("file_path")).endsWith(".txt")
                .doesNotContain("/", "a_b_");
        // The uploaded bytes are read straight from disk to confirm the content was stored
        // unchanged.
        Path stored = Path.of(System.getProperty("java.io.tmpdir"), DB + "-upload", (String) row.get("file_path"));
        assertThat(Files.readString(stored)).isEqualTo("hello");

        var preview = admin.send(admin.request("/api/files/preview/" + id).GET());
        assertThat(preview.statusCode()).isEqualTo(200);
        assertThat(preview.headers().firstValue("Content-Type")).hasValue("text/plain");
        assertThat(new String(preview.body(), UTF_8)).isEqualTo("hello");
        var download = admin.send(admin.request("/api/files/download/" + id).GET());
        assertThat(download.headers().firstValue("Content-Disposition").orElse("")).endsWith("; filename*=UTF-8''a_b_.txt");
        assertThat(new String(download.body(), UTF_8)).isEqualTo("hello");
        // A non-ASCII name is sent as percent-encoded UTF-8 bytes in the filename* parameter.
        long named = upload(admin, "价格表.csv", "a,b").path("data").path("id").asLong();
        assertThat(admin.send(admin.request("/api/files/download/" + named).GET()).headers().firstValue("Content-Disposition")
                .orElse("")).endsWith("; filename*=UTF-8''%E4%BB%B7%E6%A0%BC%E8%A1%A8.csv");
        // An id 1000 above this upload is taken to be absent, so both endpoints answer 404.
        assertThat(admin.send(admin.request("/api/files/preview/" + (id + 1000)).GET()).statusCode()).isEqualTo(404);
        assertThat(admin.send(admin.request("/api/files/download/" + (id + 1000)).GET()).statusCode()).isEqualTo(404);
    }

    @Test
    void uploadRefusesNoFileAnEmptyFileAndATypeNotAllowed() throws Exception {
        Client admin = admin();
        // Counted first so the last check can show that no refused upload added a row.
        Integer before = jdbc.queryForObject("SELECT count(*) FROM meta_file", Integer.class);
        assertThat(admin.post("/api/rest/meta_file/upload", "{}").path("data").asText()).isEqualTo("请选择要上传的文件");
        // A zero-byte file gets the same message as no file.
        assertThat(upload(admin, "empty.txt", "").path("data").asText()).isEqualTo("请选择要上传的文件");
        // HTML content is refused with code 400, and the message names the type text/html.
        JsonNode refused = upload(admin, "page.html", "<html><body>hi</body></html>");
        assertThat(refused.path("code").asInt()).isEqualTo(400);
        assertThat(refused.path("data").asText()).isEqualTo("不允许上传该类型的文件：text/html");
        assertThat(jdbc.queryForObject("SELECT count(*) FROM meta_file", Integer.class)).isEqualTo(before);
    }
}
