/*
 * Serves the generic record operations of a model: search, read, save with nested child
 * collections, bulk removal, and named web APIs of select, insert, update or delete kind. A
 * request supplies its table, the security service checks permission, and a Query is built from
 * criteria, filters and ordering before it runs. Saves and inserts pass through recordToRow or
 * dataToRow, then validation and sequence filling, before the database call. Every TableLogic bean
 * whose table name matches, ignoring case, is called around writes and after fetches, through
 * invokeLogic overloads that choose the hook from a string.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.auth.AuthSecurity;
import cn.dralevia.core.data.Criteria;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.db.Query.Selector;
import cn.dralevia.core.db.filter.Filter;
import cn.dralevia.core.db.filter.JPQLFilter;
import cn.dralevia.core.db.filter.Operator;
import cn.dralevia.core.exception.ValidationException;
import cn.dralevia.core.logic.TableLogic;
import cn.dralevia.core.meta.schema.views.Field;
import cn.dralevia.core.meta.schema.views.MetaApi;
import cn.dralevia.core.meta.schema.views.MetaApi.DeleteApi;
import cn.dralevia.core.meta.schema.views.MetaApi.InsertApi;
import cn.dralevia.core.meta.schema.views.MetaApi.SelectApi;
import cn.dralevia.core.meta.schema.views.MetaApi.UpdateApi;
import cn.dralevia.core.meta.schema.views.SearchField;
import cn.dralevia.core.meta.table.MetaColumn;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.module.MaskManager;
import cn.dralevia.core.rpc.Context;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.util.AesUtil;
import cn.dralevia.core.util.ObjUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Lists;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.ObjectUtils;

@Slf4j
public class ResourceService {

	@Resource
	private MetaSequenceService sequenceService;

	@Resource
	private MetaApiService metaApiService;

	@Resource
	private AuthSecurity security;

	/**
	 * Every injected TableLogic bean; getTableLogic narrows it to one table on each call.
	 */
	@Resource
	private List<TableLogic> tableLogicList;

	/**
	 * Default service methods for CRUD operation
	 * 
	 */

	public Response search(Request request) {
		// Read permission is checked on the model name before the table is looked up.
		security.check(AuthSecurity.CAN_READ, request.getModel());
		Response response = new Response();

		int page = request.getPage();
		int limit = request.getLimit();
		MetaTable mt = request.getMetaTable();
		if (mt == null) {
			response.setCode(Response.STATUS_FAILURE);
			response.setData("model " + request.getModel() + "不存在");
			return response;
		}

		// A null filter sends this through the criteria path of getQuery.
		Query query = getSearchQuery(request, null);
		List<Row> data = null;
		// A positive limit means paging, so the total is counted over the whole query before one
		// page is fetched; with a limit of zero or less the total is taken from the size of what
		// fetch returns instead.
		if (limit > 0) {
			response.setTotal(query.count());
		}
		if (request.getFields() != null) {
			Selector selector = query.select(request.getFields().toArray(new String[0]));
			data = selector.fetch(page, limit);
		} else {
			data = query.fetch(page, limit);
		}
		if (limit <= 0) {
			response.setTotal(data.size());
		}

		// AFTER_FETCH hooks get the same list that is then put in the response, so rows they
		// change reach the caller changed.
		List<TableLogic> tableLogics = getTableLogic(mt.getName());
		invokeLogic(tableLogics, "AFTER_FETCH", data);
		response.setData(data);
		return response;
	}

	/**
	 * Accepts either a records list or one data row, and records wins when both are present. Fails
	 * with no message when both are empty, and turns a ValidationException into a failure carrying
	 * its message.
	 */
	public Response save(Request request) {
		Response response = new Response();
		List<Row> records;
		if (ObjectUtils.isEmpty(request.getRecords())) {
			if (ObjectUtils.isEmpty(request.getData())) {
				response.setCode(Response.STATUS_FAILURE);
				return response;
			}
			records = Collections.singletonList(request.getData());
		} else {
			records = request.getRecords();
		}

		MetaTable table = request.getMetaTable();
		if (table == null) {
			response.setCode(Response.STATUS_FAILURE);
			response.setData("model " + request.getModel() + "不存在");
			return response;
		}
		List<Row> data = Lists.newArrayList();

		try {
			data.addAll(saveRecords(request.getModel(), records, null));
		} catch (ValidationException e) {
			response.setCode(Response.STATUS_FAILURE);
			response.setData(e.getMessage());
			return response;
		}
		response.setData(data);
		return response;
	}

	/**
	 * Saves each record in order and returns the rows whose saveOrUpdate count was above zero, or
	 * null when the model is unknown. Null entries are skipped. When childIdList is given it holds
	 * ids of existing children, and each id met in records is removed from it so that the ids left
	 * over can be deleted by the caller. An exception from the permission check or from validation
	 * leaves the loop at that record.
	 */
	public List<Row> saveRecords(String model, List<Row> records, List<Long> childIdList) {
		MetaTable table = TableStore.getModel(model);
		if (table == null) {
			return null;
		}
		List<Row> data = Lists.newArrayList();
		for (Row record : records) {
			if (record == null) {
				continue;
			}
			Long id = record.getId();
			Row row = Row.create();
			// A record with an id is an update: write permission is checked for that id and the
			// stored row is loaded, so only fields present in the record are overwritten.
			if (id != null) {
				security.check(AuthSecurity.CAN_WRITE, model, id);
				row = Query.of(table).findById(id);
				if (childIdList != null) {
					// remove(Object) is used because id is a Long, not an int index; removing it
					// marks this child as kept.
					childIdList.remove(id);
				}
			} else {
				security.check(AuthSecurity.CAN_CREATE, model);
			}
			// Copy, validate and fill sequences come before the BEFORE hooks, so hooks see the
			// validated row with its sequence values set.
			this.recordToRow(row, record, table.getColumns());
			this.validation(row, table.getColumns());
			this.updateSequence(row, table.getColumns(), null);
			List<TableLogic> tableLogics = getTableLogic(table.getName());
			// The hook pair is chosen by whether the incoming record had an id.
			invokeLogic(tableLogics, id == null ? "BEFORE_SAVE" : "BEFORE_UPDATE", record, row);
			int count = Query.of(table).saveOrUpdate(row);
			invokeLogic(tableLogics, id == null ? "AFTER_SAVE" : "AFTER_UPDATE", record, row);
			// Children are saved, and the row returned, only when the parent write affected a row.
			if (count > 0) {
				this.saveChildTableList(table, record, row);
				data.add(row);
			}
		}
		return data;
	}

	/**
	 * For each child collection column, builds child records from the list under that column's
	 * name in record, saves them through saveRecords with the current child ids, then deletes
	 * every existing child whose id was not resubmitted. The saved children replace the column's
	 * value in parent.
	 */
	public void saveChildTableList(MetaTable table, Row record, Row parent) {
		List<MetaColumn> children = table.getChildren();
		if (children.isEmpty()) {
			return;
		}
		for (MetaColumn column : children) {
			List<Long> childIdList = null;
			MetaTable mt = null;
			List<Row> childRecords = new ArrayList<>();
			// Many-to-many: of the link table's columns, the one referencing the same target as
			// column is the child side, and the other is taken as pointing to the parent.
			if (column.isManyToMany()) {

				mt = column.getM2m();
				MetaColumn master = mt.getColumns().stream().filter(c -> !c.getRef().equals(column.getRef()))
						.findFirst().orElse(null);
				MetaColumn child = mt.getColumns().stream().filter(c -> c.getRef().equals(column.getRef())).findFirst()
						.orElse(null);
				if (master == null || child == null) {
					continue;
				}
				// Existing links of this parent are loaded so that resubmitted links keep their
				// ids.
				List<Row> childList = Query.of(mt).filter("`%s` = ?".formatted(master.getName()), parent.getId())
						.fetch();
				// Each element must be a map with an id; for example {"id": 7} gives a link row of
				// parent id and 7. If the key is missing or not a list, childIdList stays null and
				// no link is deleted.
				if (record.containsKey(column.getName()) && record.get(column.getName()) instanceof List list) {
					for (Map<String, Object> map : (List<Map<String, Object>>) list) {
						Row childRecord = Row.create();
						childRecord.set(master.getName(), parent.getId());
						childRecord.set(child.getName(), Long.parseLong(map.get("id").toString()));
						// Both keys are compared as strings; a match copies the stored id, so
						// saveRecords updates that link instead of inserting a duplicate.
						Optional<Row> find = childList.stream()
								.filter(row -> row.getStr(master.getName()).equals(childRecord.getStr(master.getName()))
										&& row.getStr(child.getName()).equals(childRecord.getStr(child.getName())))
								.findFirst();
						if (find.isPresent()) {
							childRecord.set("id", find.get().getId());
						}
						childRecords.add(childRecord);
					}
					childIdList = childList.stream().map(Row::getId).collect(Collectors.toList());
				}
			} else {
				// One-to-many: foreignColumn is the child-side column found through mappedBy; when
				// it is missing, or record lacks this key, the children are left untouched.
				MetaColumn foreignColumn = TableStore.getForeignColumn(column.getRef(), column.getMappedBy());
				if (foreignColumn == null || !record.containsKey(column.getName())) {
					continue;
				}
				mt = foreignColumn.getMetaTable();

				if (record.containsKey(column.getName()) && record.get(column.getName()) instanceof List list) {
					for (Map<String, Object> map : (List<Map<String, Object>>) list) {
						Row childRecord = Row.of(map);
						// The back reference is a nested row holding the parent id, which
						// recordToRow reduces to the plain id when the foreign column is a
						// reference.
						childRecord.set(foreignColumn.getName(), Row.create().set("id", parent.getId()));
						childRecords.add(childRecord);
					}
					childIdList = Query.of(foreignColumn.getMetaTable())
							.filter("`%s` = ?".formatted(foreignColumn.getName()), parent.getId()).select()
							.fetch(Long.class);
				}
			}
			// Going through saveRecords gives each child its own permission checks, hooks and
			// nested children.
			parent.put(column.getName(), saveRecords(mt.getModel(), childRecords, childIdList));
			// Ids still here were not resubmitted: with existing children 1, 2, 3 and a list
			// holding 2 plus one new record, children 1 and 3 are deleted between the delete
			// hooks.
			if (childIdList != null && !childIdList.isEmpty()) {
				List<TableLogic> tableLogics = getTableLogic(mt.getName());
				invokeLogic(tableLogics, "BEFORE_DELETE", childIdList);
				Query.of(mt).delete(childIdList);
				invokeLogic(tableLogics, "AFTER_DELETE", childIdList);
			}
		}

	}

	/**
	 * Runs a named web API of the model. A SelectApi returns a page using the API's own limit and
	 * fields; insert, update and delete read request data, map it through the API's fields and run
	 * between hooks. A success keeps the code of a new Response.
	 */
	public Response api(String name, Request request) {
		MetaApi webApi = metaApiService.findWebApi(request.getModel(), name);
		if (webApi == null) {
			return Response.failure("接口地址不存在");
		}
		Response response = new Response();
		if (webApi instanceof SelectApi api) {
			Query query = getQuery(api, request);
			int page = request.getPage();
			// The limit comes from the API definition; the request only supplies the page.
			int limit = api.getLimit();
			if (limit > 0) {
				response.setTotal(query.count());
			}
			List<?> data = null;
			if (api.getFieldNames() != null && !api.getFieldNames().isEmpty()) {
				Selector selector = query.select(api.getFieldNames().toArray(new String[0]));
				data = selector.fetch(page, api.getLimit());
			} else {
				data = query.fetch(page, api.getLimit());
			}
			response.setData(data);
		} else if (webApi instanceof InsertApi insertApi) {
			Row record = request.getData();
			if (ObjectUtils.isEmpty(record)) {
				response.setCode(Response.STATUS_FAILURE);
				return response;
			}
			MetaTable mt = request.getMetaTable();
			// isNew true makes dataToRow apply canNew; sequence filling is limited to the API's
			// field names.
			Row row = dataToRow(insertApi, request, true);
			validation(row, request.getMetaTable().getColumns());
			updateSequence(row, request.getMetaTable().getColumns(), insertApi.getFieldNames());
			List<TableLogic> tableLogics = getTableLogic(mt.getName());
			invokeLogic(tableLogics, "BEFORE_SAVE", record, row);
			Query.of(mt).insert(row);
			invokeLogic(tableLogics, "AFTER_SAVE", record, row);
		} else if (webApi instanceof UpdateApi updateApi) {
			Row record = request.getData();
			if (ObjectUtils.isEmpty(record)) {
				response.setCode(Response.STATUS_FAILURE);
				return response;
			}
			MetaTable mt = request.getMetaTable();
			Row row = dataToRow(updateApi, request, false);
			// With no filter the query covers the whole table, so the update needs either a search
			// filter or an id in the row.
			if (getFilter(updateApi, request) == null && !row.containsKey("id")) {
				return Response.failure("请输入查询条件");
			}
			List<TableLogic> tableLogics = getTableLogic(mt.getName());
			invokeLogic(tableLogics, "BEFORE_UPDATE", record, row);
			getQuery(updateApi, request).update(row);
			invokeLogic(tableLogics, "AFTER_UPDATE", record, row);
		} else if (webApi instanceof DeleteApi deleteApi) {
			Row record = request.getData();
			if (ObjectUtils.isEmpty(record)) {
				response.setCode(Response.STATUS_FAILURE);
				return response;
			}
			MetaTable mt = request.getMetaTable();
			Row row = dataToRow(deleteApi, request, false);
			if (getFilter(deleteApi, request) == null && !row.containsKey("id")) {
				return Response.failure("请输入查询条件");
			}
			List<TableLogic> tableLogics = getTableLogic(mt.getName());
			invokeLogic(tableLogics, "BEFORE_DELETE", record, row);
			getQuery(deleteApi, request).delete(row);
			invokeLogic(tableLogics, "AFTER_DELETE", record, row);
		}
		return response;

	}

	/**
	 * Copies only columns present in record. Empty long or integer values such as "" become null,
	 * a reference map such as {"id": 5, "name": "x"} becomes 5, collection columns are skipped for
	 * saveChildTableList, and non-null values of masked columns are AES-encrypted as strings.
	 */
	private void recordToRow(Row row, Row record, List<MetaColumn> columns) {
		for (MetaColumn column : columns) {
			if (record.containsKey(column.getName())) {
				Object value = record.get(column.getName());
				if ("long".equals(column.getType()) || "integer".equals(column.getType())) {
					if (ObjectUtils.isEmpty(value)) {
						value = null;
					}
				} else if (column.isReference()) {
					if (value instanceof Map target) {
						value = target.get("id");
					}
				} else if (column.isCollection()) {
					continue;
				}
				if (value != null && Boolean.TRUE.equals(column.getMask())) {
					value = AesUtil.encrypt(value.toString());
				}
				row.set(column.getName(), value);
			}
		}

	}

	/**
	 * Each column validates against the whole row, and the first failure throws out of the loop.
	 */
	private void validation(Row row, List<MetaColumn> columns) {
		for (MetaColumn column : columns) {
			column.validate(row);
		}
	}

	/**
	 * Fills a sequence column only when its value is blank, so a submitted value is kept. A null
	 * fieldNames covers every column; otherwise only listed columns are filled.
	 */
	private void updateSequence(Row row, List<MetaColumn> columns, List<String> fieldNames) {
		for (MetaColumn column : columns) {
			if (fieldNames != null && !fieldNames.contains(column.getName())) {
				continue;
			}
			if (!column.isSequence()) {
				continue;
			}
			if (StrUtil.isBlank(row.getStr(column.getName()))) {
				row.set(column.getName(), sequenceService.nextValue(column.getSequenceName()));
			}
		}
	}

	/**
	 * Read permission is checked for this id before the table lookup.
	 */
	public Response read(Long id, Request request) {
		security.check(AuthSecurity.CAN_READ, request.getModel(), id);
		Response response = new Response();

		MetaTable mt = request.getMetaTable();
		if (mt == null) {
			response.setCode(Response.STATUS_FAILURE);
			response.setData("model " + request.getModel() + "不存在");
			return response;
		}

		// Only the id filter applies here; request criteria and ordering are not used.
		Query query = Filter.equals("id", id).build(request.getMetaTable());
		Row row = null;
		if (request.getFields() != null) {
			Selector selector = query.select(request.getFields().toArray(new String[0]));
			// In this branch the fetch runs inside MaskManager.execWithoutMask; the other branch
			// fetches directly.
			row = MaskManager.execWithoutMask(selector::fetchOne);
		} else {
			row = query.fetchOne();
		}
		List<TableLogic> tableLogics = getTableLogic(mt.getName());
		invokeLogic(tableLogics, "AFTER_FETCH_ONE", row);
		response.setData(row);
		return response;
	}

	public Response removeAll(Request request) {
		Response response = new Response();

		MetaTable table = request.getMetaTable();
		if (table == null) {
			response.setCode(Response.STATUS_FAILURE);
			response.setData("model " + request.getModel() + "不存在");
			return response;
		}

		List<Row> records = null;
		if (ObjectUtils.isEmpty(request.getRecords())) {
			if (ObjectUtils.isEmpty(request.getData())) {
				response.setCode(Response.STATUS_FAILURE);
				return response;
			}
			records = Collections.singletonList(request.getData());
		} else {
			records = request.getRecords();
		}
		// A record without an id adds null to ids.
		List<Long> ids = records.stream().map(Row::getId).collect(Collectors.toList());
		// Remove permission is checked for all ids in one call before any hook or delete runs.
		security.check(AuthSecurity.CAN_REMOVE, request.getModel(), ids.toArray(new Long[0]));
		List<TableLogic> tableLogics = getTableLogic(table.getName());
		invokeLogic(tableLogics, "BEFORE_DELETE", ids);
		int count = Query.of(request.getMetaTable()).delete(ids);
		invokeLogic(tableLogics, "AFTER_DELETE", ids);

		// A delete count of zero becomes a failure.
		return count > 0 ? new Response() : Response.failure("删除失败");
	}

	/**
	 * Builds a row from request data through the API's fields. A default is set first; a null
	 * canNew or canEdit counts as allowed. Without a default an allowed field is set even when
	 * absent from data, to null. A required field left blank throws a ValidationException titled
	 * by its column.
	 */
	private Row dataToRow(MetaApi api, Request request, Boolean isNew) {
		Row data = request.getData();
		Row row = Row.create();
		List<Field> fields = api.getFields();
		for (Field field : fields) {
			if (StrUtil.notBlank(field.getDefaultValue())) {
				row.set(field.getName(), field.getDefaultValue());
			}
			boolean isCan = isNew ? field.getCanNew() == null || field.getCanNew()
					: field.getCanEdit() == null || field.getCanEdit();
			// A field that the data leaves out keeps its default value.
			if (isCan && (data.containsKey(field.getName()) || StrUtil.isBlank(field.getDefaultValue()))) {
				row.set(field.getName(), data.getObj(field.getName()));
			}
			if (field.getRequired() != null && field.getRequired() && row.isBlank(field.getName())) {
				MetaColumn column = request.getMetaTable().getColumn(field.getName());
				throw new ValidationException(field.getName(), "请输入%s", column.getTitle());
			}
		}
		return row;
	}

	private Query getSearchQuery(Request request, Filter filter) {
		if (filter == null) {
			return getQuery(request);
		} else {
			return getQuery(request, filter);
		}
	}

	public Query getQuery(Request request) {
		return getQuery(request, null);
	}

	/**
	 * Criteria takes precedence and receives the filter to combine; else the filter alone; else
	 * the whole table. Every order spec of the request is then applied in sequence.
	 */
	public Query getQuery(Request request, Filter filter) {
		Criteria criteria = getCriteria(request);
		Query query;
		if (criteria != null) {
			query = criteria.createQuery(request.getMetaTable(), filter);
		} else if (filter != null) {
			query = filter.build(request.getMetaTable());
		} else {
			query = Query.of(request.getMetaTable());
		}

		for (String spec : request.getOrderByList()) {
			query.order(spec);
		}
		return query;
	}

	public Query getQuery(MetaApi api, Request request) {
		Filter filter = getFilter(api, request);
		Query query = filter == null ? Query.of(request.getMetaTable()) : filter.build(request.getMetaTable());
		// Ordering applies only to a SelectApi with a non-blank orderBy.
		if (api instanceof SelectApi selectApi && StrUtil.notBlank(selectApi.getOrderBy())) {
			query.order(selectApi.getOrderBy());
		}
		return query;
	}

	/**
	 * Returns null when there is no data, no search fields, or every search value is empty;
	 * otherwise an AND of one filter per non-empty value, with EQUALS when the operator is blank.
	 * For example, search fields name and status with data {name: "a"} give only the name filter.
	 */
	public Filter getFilter(MetaApi api, Request request) {
		Row data = request.getData();
		if (data == null) {
			return null;
		}

		List<SearchField> searchFields = api.getSearchFields();
		if (searchFields == null) {
			return null;
		}
		List<Filter> filters = new ArrayList<>();
		for (SearchField field : searchFields) {
			Object value = data.get(field.getName());
			if (ObjUtil.isEmpty(value)) {
				continue;
			} else {
				filters.add(Criteria.getFilter(
						StrUtil.isBlank(field.getOperator()) ? Operator.EQUALS : Operator.get(field.getOperator()),
						field.getName(), value));
			}
		}
		if (!filters.isEmpty()) {
			return Filter.and(filters);
		}
		return null;
	}

	/**
	 * The parent context supplies _model and id, and this context's _field names a column of that
	 * parent table. Only a collection column yields a filter, restricting self.id to the items of
	 * that parent's collection; a missing context or parent gives null.
	 */
	public Filter getParentFilter(Request request) {
		Context context = request.getContext();
		if (context == null) {
			return null;
		}
		Context parentContext = context.getParent();
		if (parentContext == null) {
			return null;
		}
		MetaTable parentTable = TableStore.getModel((String) parentContext.get("_model"));
		Long parentId = Long.parseLong(parentContext.get("id").toString());
		String fieldName = (String) context.get("_field");

		MetaColumn column = parentTable.getColumn(fieldName);
		if (column != null && column.isCollection()) {
			return new JPQLFilter(
					String.format(
							"self.id IN (SELECT __item.id FROM %s __parent JOIN __parent.%s __item WHERE __parent.id = ?)",
							parentTable.getName(), column.getName()),
					parentId);
		}

		return null;
	}

	public Criteria getCriteria(Request request) {
		return request.getCriteria();
	}

	/**
	 * The match ignores case, and a new list is built on every call.
	 */
	public List<TableLogic> getTableLogic(String tableName) {
		return tableLogicList.stream().filter(logic -> logic.getTableName().equalsIgnoreCase(tableName))
				.collect(Collectors.toList());
	}

	/**
	 * Method names outside the four save and update hooks do nothing.
	 */
	public void invokeLogic(List<TableLogic> tableLogicList, String method, Row body, Row row) {
		if (tableLogicList != null) {
			if ("BEFORE_SAVE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.beforeSave(body, row));
			} else if ("AFTER_SAVE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.afterSave(body, row));
			} else if ("BEFORE_UPDATE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.beforeUpdate(body, row));
			} else if ("AFTER_UPDATE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.afterUpdate(body, row));
			}
		}
	}

	/**
	 * Only the two delete hooks are dispatched here; they receive the id list.
	 */
	public void invokeLogic(List<TableLogic> tableLogicList, String method, List<Long> ids) {
		if (tableLogicList != null) {
			if ("BEFORE_DELETE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.beforeDelete(ids));
			} else if ("AFTER_DELETE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.afterDelete(ids));
			}
		}
	}

	/**
	 * The data object is cast to a list for AFTER_FETCH and to a single row for AFTER_FETCH_ONE.
	 */
	public void invokeLogic(List<TableLogic> tableLogicList, String method, Object data) {
		if (tableLogicList != null) {
			if ("AFTER_FETCH".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.afterFetch((List<Row>) data));
			} else if ("AFTER_FETCH_ONE".equalsIgnoreCase(method)) {
				tableLogicList.forEach(logic -> logic.afterFetchOne((Row) data));
			}
		}
	}

}
