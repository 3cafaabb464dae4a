/*
 * Runs a named search view over several models and merges their rows into one response. The view's
 * script helper, built from request data, turns each select into a query, and selects missing from
 * __selected, when that list is given, are skipped. Each select is counted, ordered by the
 * request, limited, optionally reduced to one row per id, and has its aliased fields renamed
 * before its rows join the result.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.db.Query.Selector;
import cn.dralevia.core.meta.schema.views.AbstractView;
import cn.dralevia.core.meta.schema.views.SearchView;
import cn.dralevia.core.meta.schema.views.SearchView.SearchSelect;
import cn.dralevia.core.meta.schema.views.SearchView.SearchSelectField;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.script.ScriptHelper;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Lists;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchService {

	@Resource
	private MetaViewService viewService;

	public Response runSearch(Request request) {
		Response response = new Response();
		Map<String, Object> context = request.getData();
		String name = (String) context.get("__name");
		List<String> selected = (List<String>) context.get("__selected");
		log.debug("Search : {}", name);
		// An unknown view returns an empty response with the code of a new Response.
		AbstractView view = viewService.findView(null, name, "search");
		if (view == null) {
			return response;
		}
		if (view instanceof SearchView search) {
			ScriptHelper helper = search.scriptHandler(context);
			List<Object> data = Lists.newArrayList();
			for (SearchSelect select : search.getSelects()) {
				if (selected != null && !selected.contains(select.getModel())) {
					continue;
				}
				// The request's model is overwritten for each select and keeps the last one after
				// return.
				request.setModel(select.getModel());
				log.debug("Model : {}", select.getModel());
				log.debug("Param : {}", context);
				Query query = select.toQuery(helper);
				if (query == null) {
					log.debug("No query to run for {}", select.getModel());
					continue;
				}
				// The total counts the records of every select that ran.
				response.setTotal(Math.max(response.getTotal(), 0) + query.count());
				for (String spec : request.getOrderByList()) {
					query.order(spec);
				}
				Selector selector = query
						.select(select.getFields().stream().map(SearchSelectField::getName).toList().toArray(new String[0]));
				log.debug("Query : {}", selector);
				// Request limit beats select limit, which beats the view limit: view 20, select 5
				// and request 0 give 5, while request 10 gives 10.
				int limit = search.getLimit();
				if (select.getLimit() != null && select.getLimit() > 0) {
					limit = select.getLimit();
				}
				if (request.getLimit() > 0) {
					limit = request.getLimit();
				}
				List<Row> items = selector.fetch(request.getPage(), limit);
				// Deduplication works on the fetched page only and keeps the first row per id, so
				// the count can exceed the rows returned.
				if (Objects.equals(Boolean.TRUE, select.getDistinct())) {
					items = items.stream().filter(distinctByKey(map -> Long.valueOf(map.get("id").toString()))).toList();
				}
				log.debug("Found : {}", items.size());
				for (Row item : items) {
					for (SearchSelectField field : select.getFields()) {
						// A value moves to its alias and the original key is dropped: name "x"
						// with alias title becomes title "x".
						if (StrUtil.notBlank(field.getAs()) && item.containsKey(field.getName())) {
							item.put(field.getAs(), item.get(field.getName()));
							item.remove(field.getName());
						}
					}
				}
				data.addAll(items);
			}
			log.debug("Total : {}", data.size());
			response.setData(data);
			response.setCode(Response.STATUS_SUCCESS);
		}
		return response;
	}

	/**
	 * Each call makes a new map, so one predicate serves one stream; putIfAbsent returns null only
	 * the first time a key is seen.
	 */
	static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
		Map<Object, Boolean> seen = new ConcurrentHashMap<>();
		return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

}
