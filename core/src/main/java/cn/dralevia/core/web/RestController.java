/*
 * Generic REST endpoints for the model named in the path: search, save (POST and PUT), read by id
 * and bulk remove. Each stamps the model onto the request and delegates to ResourceService. upload
 * takes a multipart file, detects its MIME type with Apache Tika, checks that type through
 * MetaFileService, and then stores the file in two steps: first a temporary file, then the file
 * with its metadata.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.data.MetaFile;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaFileService;
import cn.dralevia.core.service.ResourceService;
import cn.dralevia.core.util.FileUtil;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/rest/{model}")
public class RestController {

    @Resource
    private ResourceService resourceService;

    @Resource
    private MetaFileService metaFileService;

    @PostMapping("search")
    public Response search(@PathVariable(name = "model") String model, @RequestBody Request request) {
        request.setModel(model);
        return resourceService.search(request);
    }

    @PostMapping
    public Response save(@PathVariable(name = "model") String model, @RequestBody Request request) {
        // A body with neither records nor data is rejected. ObjectUtils.isEmpty treats null and
        // empty collections, maps, arrays and strings as empty.
        if (request == null || (ObjectUtils.isEmpty(request.getRecords()) && ObjectUtils.isEmpty(request.getData()))) {
            return Response.failure("invalid request");
        }
        request.setModel(model);
        return resourceService.save(request);
    }

    @PutMapping
    public Response update(@PathVariable(name = "model") String model, @RequestBody Request request) {
        // PUT goes through exactly the same checks and save call as POST.
        return save(model ,request);
    }

    @PostMapping("{id}")
    public Response read(@PathVariable(name = "model") String model,@PathVariable(name = "id") Long id,@RequestBody Request request) {
        request.setModel(model);
        return resourceService.read(id, request);
    }

    @PostMapping(value = "removeAll")
    public Response removeAll(@PathVariable(name = "model") String model,@RequestBody Request request) {
        request.setModel(model);
        return resourceService.removeAll(request);
    }



    @PostMapping("upload")
    public Response upload(@PathVariable(name = "model") String model, MultipartFile file) throws IOException {
        if (file == null || file.isEmpty()) {
            return Response.failure("请选择要上传的文件");
        }

        String originalFileName = file.getOriginalFilename();
        // The stored name is the FileUtil.safeFileName result. The original name is still given to
        // Tika as a hint.
        String safeFileName = FileUtil.safeFileName(originalFileName);

        // The type is detected from the file's content, not from the content type the client
        // declared.
        String fileType = getFileMimeType(file);

        try {
            // checkType signals a rejected type by throwing IllegalArgumentException, which
            // becomes a failure response with its message.
            metaFileService.checkType(fileType);
        } catch (IllegalArgumentException e) {
            log.info(e.getMessage());
            return Response.failure(e.getMessage());
        }

        // The upload stream is first written to a file named by a random UUID. That file then goes
        // with the metadata to the second upload call.
        File tmp = metaFileService.upload(file.getInputStream(), 0L, -1L, UUID.randomUUID().toString());

        MetaFile metaFile = new MetaFile();

        metaFile.setFileName(safeFileName);
        metaFile.setFileType(fileType);

        metaFileService.upload(tmp, metaFile);

        Response response = new Response();
        // The same MetaFile object given to the second upload call is returned as the response
        // data.
        response.setData(metaFile);
        return response;
    }

    private String getFileMimeType(MultipartFile file) {
        try (TikaInputStream stream = TikaInputStream.get(file.getInputStream())) {
            // A new TikaConfig, with the default configuration, is loaded on every call.
            TikaConfig tika = new TikaConfig();
            Metadata metadata = new Metadata();

            // The resourceName lets the detector use the file extension when the bytes alone are
            // ambiguous.
            metadata.set("resourceName", file.getOriginalFilename());

            MediaType mimetype = tika.getDetector().detect(stream, metadata);

            return mimetype.toString();
        } catch (IOException | TikaException e) {
            // Any read or configuration failure falls back to application/octet-stream, which then
            // goes through checkType like any other type.
            return "application/octet-stream";
        }
    }

}
