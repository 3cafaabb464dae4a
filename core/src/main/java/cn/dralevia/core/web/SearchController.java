/*
 * Exposes POST /api/search, which passes the request body unchanged to SearchService.runSearch and
 * returns its Response as is, with no checks of its own.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.SearchService;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/search")
public class SearchController {

    @Resource
    private SearchService searchService;

    @PostMapping
    public Response search(@RequestBody Request request) {
        return searchService.runSearch(request);
    }
}
