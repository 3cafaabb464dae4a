/*
 * Exposes search, read-by-id and named API calls for the model given in the URL path, under
 * /api/page-auth. Each method stamps that model onto the request before delegating to
 * ResourceService. The search and read methods mirror the ones in RestController.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaApiService;
import cn.dralevia.core.service.ResourceService;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Slf4j
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/page-auth/{model}")
public class PageAuthController {

    @Resource
    private ResourceService resourceService;
    @Resource
    private MetaApiService metaApiService;

    @PostMapping("getSelectByField")
    public Response getSelectByField(@PathVariable(name = "model") String model, @RequestBody Request request) {
        // The path's model overwrites any model sent in the body.
        request.setModel(model);
        return resourceService.search(request);
    }

    @PostMapping("getRecordByField/{id}")
    public Response getRecordByField(@PathVariable(name = "model") String model, @PathVariable(name = "id") Long id, @RequestBody Request request) {
        request.setModel(model);
        return resourceService.read(id, request);
    }

    /**
     * This matches any single segment after the model, so /api/page-auth/user/export calls
     * api("export"). Spring picks the literal getSelectByField mapping first, because literal
     * patterns are more specific.
     */
    @PostMapping(value = {"{name}"})
    public Response getRecordByApiName(@PathVariable(name = "model") String model, @PathVariable(name = "name") String name, @RequestBody Request request) {
        request.setModel(model);
        return resourceService.api(name, request);
    }

}
