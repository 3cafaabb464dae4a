/*
 * Serves stored files by meta_file id, either inline (preview) or as an attachment (download).
 * Both methods load the row, copy it into a MetaFile and resolve its stored path through
 * MetaFileService.getPath. They return 404 when the row or the file on disk is missing. Otherwise
 * they pass the file through MetaFile.out into a memory buffer and return those bytes with the
 * recorded content type and no-cache headers. The two differ only in the Content-Disposition
 * header.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.data.MetaFile;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.service.MetaFileService;

import jakarta.annotation.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/api/files")
public class FileController {

    @Resource
    private MetaFileService metaFileService;


    @GetMapping("preview/{id}")
    public ResponseEntity<Object> preview(@PathVariable(name = "id") Long id) {

        Row row = Query.of(TableStore.getTable("meta_file")).findById(id);

        if (row == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        MetaFile metaFile = new MetaFile();
        // The row's columns are copied into a MetaFile before its getters are called.
        metaFile.putAll(row);

        String filePath = metaFile.getFilePath();
        File inputFile = metaFileService.getPath(filePath).toFile();

        // A row can exist while its file is gone from disk, and that case also gives 404.
        if (!inputFile.exists()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        try {

            HttpHeaders headers = new HttpHeaders();

            // The content type comes from the stored file type. Spring's parseMediaType throws
            // InvalidMediaTypeException if that value is malformed.
            headers.setContentType(MediaType.parseMediaType(metaFile.getFileType()));
            headers.setContentLength(inputFile.length());
            headers.setPragma("No-Cache");
            headers.setCacheControl("no-cache");
            headers.setExpires(0L);


            // The whole file is buffered in memory before the response is built.
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            metaFile.out(new FileInputStream(inputFile), os);
            byte[] fileBytes = os.toByteArray();

            return new ResponseEntity<>(fileBytes, headers, HttpStatus.OK);

        } catch (IOException e) {
            // IO failures are rethrown unchecked, so the method declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    @GetMapping("download/{id}")
    public ResponseEntity<Object> download(@PathVariable(name = "id") Long id) {

        // The lookup and 404 handling below match preview.
        Row row = Query.of(TableStore.getTable("meta_file")).findById(id);

        if (row == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        MetaFile metaFile = new MetaFile();
        metaFile.putAll(row);


        String fileName = metaFile.getFileName();
        String filePath = metaFile.getFilePath();

        File inputFile = metaFileService.getPath(filePath).toFile();

        if (!inputFile.exists()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }

        try {

            HttpHeaders headers = new HttpHeaders();

            headers.setContentType(MediaType.parseMediaType(metaFile.getFileType()));
            headers.setContentLength(inputFile.length());
            headers.setPragma("No-Cache");
            headers.setCacheControl("no-cache");
            headers.setExpires(0L);

            // The name is written with UTF-8 encoding (filename*), so non-ASCII names survive. The
            // built header is turned into text and parsed back into a ContentDisposition.
            headers.setContentDisposition(ContentDisposition.parse(
                    ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString()));


            ByteArrayOutputStream os = new ByteArrayOutputStream();

            metaFile.out(new FileInputStream(inputFile), os);
            byte[] fileBytes = os.toByteArray();

            return new ResponseEntity<>(fileBytes, headers, HttpStatus.OK);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
