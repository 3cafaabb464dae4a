/*
 * Describes one field of a model table, filled either from XML attributes or in code, and serves
 * it to record validation and to callers that want a map description. Relation columns find their
 * target table through TableStore by the ref value and cache that table's name field the first
 * time it is asked for. validate reads the record's value by the column name and checks the
 * required flag, then the length bounds, then uniqueness, in that order. The uniqueness check runs
 * a count query through the Spring JdbcClient. toMap builds the description and adds either
 * selection options from MetaSelectService or the boolean texts.
 */
package cn.dralevia.core.meta.table;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.exception.ValidationException;
import cn.dralevia.core.service.MetaSelectService;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Maps;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.util.ObjectUtils;

@Getter
@Setter
public class MetaColumn {

	/**
	 * Table that validUnique queries; it has no XML binding, and validUnique puts it into the SQL
	 * text as given.
	 */
	private String tableName;

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "column")
	private String column;

	@XmlAttribute(name = "nameField")
	private Boolean nameField;

	/**
	 * Model key that getMetaTable uses to find the owning table; model, type, targetName and m2m
	 * have no XML binding.
	 */
	private String model;
	@XmlAttribute(name = "columns")
	private String columns;
	private String type;
	@XmlAttribute(name = "title")
	private String title;
	/**
	 * Model key of the related table, looked up by getTargetTable and sent as target by toMap.
	 */
	@XmlAttribute(name = "ref")
	private String ref;
	@XmlAttribute(name = "mappedBy")
	private String mappedBy;
	@XmlAttribute(name = "selection")
	private String selection;

	@XmlAttribute(name = "sequence")
	private String sequenceName;

	@XmlAttribute(name = "default")
	private String defaultValue;

	@XmlAttribute(name = "length")
	private Integer length;

	@XmlAttribute(name = "large")
	private Boolean large;
	@XmlAttribute(name = "comment")
	private String comment;

	@XmlAttribute(name = "digit")
	private Integer digit;

	@XmlAttribute(name = "scale")
	private Integer scale;

	@XmlAttribute(name = "password")
	private Boolean password;
	@XmlAttribute(name = "required")
	private Boolean required;
	@XmlAttribute(name = "unique")
	private Boolean unique;

	@XmlAttribute(name = "email")
	private Boolean email;

	@XmlAttribute(name = "mask")
	private Boolean mask;
	@XmlAttribute
	private String maskType;

	@XmlAttribute(name = "min")
	private Integer min;
	@XmlAttribute(name = "max")
	private Integer max;

	@XmlAttribute(name = "help")
	private String help;

	@XmlAttribute(name = "trueText")
	private String trueText;
	@XmlAttribute(name = "falseText")
	private String falseText;

	@XmlAttribute(name = "table")
	private String table;

	/**
	 * Cached by getTargetName; it stays null while the target table or its name field is missing,
	 * so the lookup repeats on each call.
	 */
	private String targetName;

	private MetaTable m2m;

	/**
	 * Same as the full constructor with no model, table, name or type, so a column read from XML
	 * starts with the same defaults before its attributes are set.
	 */
	public MetaColumn() {
		this(null, null, null, null);
	}

	public MetaColumn(final String model, final String tableName, final String name, final String type) {
		this(model, tableName, name, "", type);
	}

	/**
	 * Sets required and unique to false and ref, mappedBy and selection to empty strings, so
	 * validate can unbox the flags and toMap sends empty strings rather than null for those three.
	 */
	public MetaColumn(final String model, final String tableName, final String name, final String title, final String type) {
		this.model = model;
		this.tableName = tableName;
		this.name = name;
		this.title = title;
		this.type = type;
		this.required = false;
		this.unique = false;
		this.ref = "";
		this.mappedBy = "";
		this.selection = "";
	}

	/**
	 * Physical column name: the column attribute when it is not blank, else the logical name;
	 * validUnique and MetaTable.getColumnNames rely on this.
	 */
	public String getColumn() {
		if (StrUtil.notBlank(column)) {
			return column;
		}
		return name;
	}

	/**
	 * True for one-to-one and many-to-one; this and isCollection need type set, which the no-arg
	 * constructor leaves null.
	 */
	public Boolean isReference() {

		return type.endsWith("-to-one");
	}

	public boolean isCollection() {
		return type.endsWith("-to-many");
	}

	public boolean isOneToMany() {
		return "one-to-many".equals(type);
	}

	public boolean isManyToMany() {
		return "many-to-many".equals(type);
	}

	public boolean isSequence() {
		return StrUtil.notBlank(sequenceName);
	}

	public MetaTable getMetaTable() {
		return TableStore.getModel(getModel());
	}

	public String getTargetName() {
		if (targetName == null) {
			findTargetName();
		}
		return targetName;
	}

	public MetaTable getTargetTable() {
		return TableStore.getModel(getRef());
	}

	private void findTargetName() {
		final MetaTable targetTable = this.getTargetTable();
		if (targetTable != null && StrUtil.notBlank(targetTable.getNameField())) {
			this.targetName = targetTable.getNameField();
		}
	}

	public boolean isPrimary() {
		return MetaTable.PRIMARY_KEY.equals(getName());
	}

	public void validate(final Row record) {
		final Object value = record.get(getName());
		// Required is checked before the empty return, so an empty value fails only here;
		// ObjectUtils.isEmpty treats null, empty strings, arrays, collections and maps as empty.
		if (required && ObjectUtils.isEmpty(value)) {
			throw new ValidationException(getName(), "请输入%s", title);
		}

		if (ObjectUtils.isEmpty(value)) {
			return;
		}

		// Both bounds compare the length of the value's string form and are off when null or not
		// positive; with min 3 the value ab, length 2, fails.
		if (min != null && min.intValue() > 0 && value.toString().length() < min.intValue()) {
			throw new ValidationException(getName(), "%s长度必须要大于等于%s", title, min);
		}

		if (max != null && max.intValue() > 0 && value.toString().length() > max.intValue()) {
			throw new ValidationException(getName(), "%s长度必须要小于等于%s", title, max);
		}

		// Passes the record's id so that, on update, the record's own row is not counted as a
		// duplicate.
		if (unique && validUnique(value, record.getId())) {
			throw new ValidationException(name, "%s %s 已存在", title, value);
		}

	}

	/**
	 * Returns true when another row already holds the value. Table and column names are formatted
	 * into the SQL while value and id are bound; for table t, column c and id 5 the query is
	 * select count(1) from t where c = ? and id <> ?.
	 */
	public Boolean validUnique(final Object value, final Long id) {
		String sql = "select count(1) from %s where %s = ?";
		if (id != null) {
			sql += " and id <> ?";
		}
		sql = sql.formatted(getTableName(), getColumn());

		final JdbcClient db = SpringUtil.getBean(JdbcClient.class);

		long count;
		if (id == null) {
			count = db.sql(sql).params(value).query(Long.class).single();
		} else {
			count = db.sql(sql).params(value, id).query(Long.class).single();
		}
		return count > 0;
	}

	/**
	 * A value that is not set, such as the target name of a reference whose table is missing, is
	 * put as null.
	 */
	public Map<String, Object> toMap() {
		final Map<String, Object> map = Maps.newHashMap();
		map.put("name", getName());
		map.put("title", getTitle());
		map.put("required", getRequired());
		map.put("type", getType());
		map.put("target", getRef());
		map.put("mappedBy", getMappedBy());
		map.put("selection", getSelection());

		// Only relation columns carry targetName, and asking for it starts the lazy target lookup.
		if (isReference() || isCollection()) {
			map.put("targetName", getTargetName());
		}

		// A selection takes precedence, so a boolean column with a selection gets the option list
		// and no trueText or falseText.
		if (StrUtil.notBlank(getSelection())) {
			final MetaSelectService metaSelectService = SpringUtil.getBean(MetaSelectService.class);
			map.put("selectionList", metaSelectService.getSelectionList(getSelection()));
		} else if ("boolean".equals(getType())) {
			if (StrUtil.notBlank(trueText)) {
				map.put("trueText", trueText);
			}

			if (StrUtil.notBlank(falseText)) {
				map.put("falseText", falseText);
			}
		}

		return map;
	}

	/**
	 * These subclasses add no members; the XML element name picks one, as mapped in MetaTable's
	 * column list.
	 */
	@XmlType(name = "string")
	static class StringColumn extends MetaColumn {

	}

	@XmlType(name = "boolean")
	static class BooleanColumn extends MetaColumn {

	}

	@XmlType(name = "integer")
	static class IntegerColumn extends MetaColumn {

	}

	@XmlType(name = "long")
	static class LongColumn extends MetaColumn {

	}

	@XmlType(name = "float")
	static class FloatColumn extends MetaColumn {

	}

	@XmlType(name = "decimal")
	static class DecimalColumn extends MetaColumn {

	}

	@XmlType(name = "date")
	static class DateColumn extends MetaColumn {

	}

	@XmlType(name = "time")
	static class TimeColumn extends MetaColumn {

	}

	@XmlType(name = "datetime")
	static class DateTimeColumn extends MetaColumn {

	}

	@XmlType(name = "image")
	static class ImageColumn extends MetaColumn {

	}

	@XmlType(name = "one-to-one")
	static class OneToOneColumn extends MetaColumn {

	}

	@XmlType(name = "many-to-one")
	static class ManyToOneColumn extends MetaColumn {

	}

	@XmlType(name = "one-to-many")
	static class OneToManyColumn extends MetaColumn {

	}

	@XmlType(name = "many-to-many")
	static class ManyToManyColumn extends MetaColumn {

	}
}
