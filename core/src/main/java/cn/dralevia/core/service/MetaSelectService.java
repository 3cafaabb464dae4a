/*
 * Builds option lists for selection fields, either from a named select in meta_select and its
 * items in meta_select_item, or from rows of a table described by a MetaTable.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.db.mapper.ColumnRowMapper;
import cn.dralevia.core.meta.schema.views.Selection;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.StrUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.simple.JdbcClient;

public class MetaSelectService {

	@Resource
	private JdbcClient db;

	/**
	 * Returns null when no select has this name; otherwise the items come back in ascending
	 * sort_no order with their title, value, color, icon and hidden columns.
	 */
	public List<Row> getMetaSelectItemList(String name) {
		Row row = Query.of("meta_select").filter("name = ?", name).fetchOne();
		if (row == null) {
			return null;
		}
		String sql = "select title,value,color,icon,hidden from %s where `select` = ? order by sort_no asc"
				.formatted("meta_select_item");

		return db.sql(sql).params(row.getId()).query(new ColumnRowMapper()).list();
	}

	public List<Selection.Option> getSelectionList(String name) {
		// Goes through the Spring-managed bean rather than this instance, so the item lookup runs
		// on the container's instance.
		MetaSelectService service = SpringUtil.getBean(MetaSelectService.class);
		List<Row> itemList = service.getMetaSelectItemList(name);
		List<Selection.Option> selectionList = new ArrayList<>();
		// An unknown name and a select without items both give an empty list here, unlike the null
		// from getMetaSelectItemList.
		if (itemList == null || itemList.isEmpty()) {
			return selectionList;
		}
		itemList.forEach(item -> {
			Selection.Option option = new Selection.Option();
			option.setValue(item.getStr("value"));
			option.setLabel(item.getStr("title"));
			option.setColor(item.getStr("color"));
			option.setIcon(item.getStr("icon"));
			option.setHidden(item.getBool("hidden"));
			selectionList.add(option);
		});
		return selectionList;
	}

	/**
	 * Reads at most limit rows of the table, ordered by orderBy when it is given, and uses each
	 * row's id as the value and its name field as the label.
	 */
	public List<Selection.Option> getSelectionList(MetaTable mt, String orderBy, int limit) {
		Query query = Query.of(mt).setMaxResults(limit);
		if (StrUtil.notBlank(orderBy)) {
			query.order(orderBy);
		}
		String nameField = mt.getNameField();
		List<Row> itemList = query.select(nameField).fetch();
		List<Selection.Option> selectionList = new ArrayList<>();
		if (itemList == null || itemList.isEmpty()) {
			return selectionList;
		}
		itemList.forEach(item -> {
			Selection.Option option = new Selection.Option();
			option.setValue(item.getStr("id"));
			option.setLabel(item.getStr(nameField));
			selectionList.add(option);
		});
		return selectionList;
	}
}
