/*
 * Describes a model table: its model key, its table name and the columns read from XML elements,
 * where each element name picks a MetaColumn subclass. The five audit column names are not kept in
 * the column list; getColumnNames puts them in front, and getColumn builds a fresh MetaColumn for
 * each. Lookups by name go through a map that is rebuilt on every call.
 */
package cn.dralevia.core.meta.table;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.util.StrUtil;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XmlType
public class MetaTable {

	public static final String PRIMARY_KEY = "id";
	public static final String PARENT_ID = "parent_id";

	public static final String CREATED_BY = "created_by";
	public static final String CREATED_ON = "created_on";
	public static final String UPDATED_BY = "updated_by";
	public static final String UPDATED_ON = "updated_on";

	private String packageName;

	@XmlAttribute(name = "model", required = true)
	private String model;

	@XmlAttribute(name = "name", required = true)
	private String name;
	@XmlAttribute
	private Boolean audit;
	/**
	 * Field whose value serves as a row's display name; it has no XML binding and is read by
	 * MetaColumn when it resolves a reference target.
	 */
	private String nameField;
	@XmlAttribute
	private String comment;

	/**
	 * Null until XML supplies an element or addColumn runs; the stream methods below read it
	 * without a null check.
	 */
	@XmlElements({
			@XmlElement(name = "string", type = MetaColumn.StringColumn.class)
    ,		@XmlElement(name = "boolean", type = MetaColumn.BooleanColumn.class)
    ,		@XmlElement(name = "integer", type = MetaColumn.IntegerColumn.class)
    ,		@XmlElement(name = "decimal", type = MetaColumn.DecimalColumn.class)
    ,		@XmlElement(name = "long", type = MetaColumn.LongColumn.class)
    ,		@XmlElement(name = "float", type = MetaColumn.FloatColumn.class)
    ,		@XmlElement(name = "date", type = MetaColumn.DateColumn.class)
    ,		@XmlElement(name = "time", type = MetaColumn.TimeColumn.class)
    ,		@XmlElement(name = "datetime", type = MetaColumn.DateTimeColumn.class)
    ,		@XmlElement(name = "image", type = MetaColumn.ImageColumn.class)
    ,		@XmlElement(name = "one-to-one", type = MetaColumn.OneToOneColumn.class)
    ,		@XmlElement(name = "many-to-one", type = MetaColumn.ManyToOneColumn.class)
    ,		@XmlElement(name = "one-to-many", type = MetaColumn.OneToManyColumn.class)
    ,		@XmlElement(name = "many-to-many", type = MetaColumn.ManyToManyColumn.class) })
	private List<MetaColumn> columns;

	public MetaTable() {

	}

	public MetaTable(final String packageName, final String model, final String name) {
		super();
		this.packageName = packageName;
		this.model = model;
		this.name = name;
		// Derives packageName from the model when none is given: model com.x.Order gives com.x,
		// and a model without a dot leaves it blank.
		if (StrUtil.isBlank(packageName) && model.contains(".")) {
			this.packageName = model.substring(0, model.lastIndexOf('.'));
		}
	}

	public void addColumn(final MetaColumn mc) {
		if (columns == null) {
			columns = Lists.newArrayList();
		}
		columns.add(mc);
	}

	public Map<String, MetaColumn> columnKeyMap() {
		// Collectors.toMap throws IllegalStateException if two columns share a name.
		return columns.stream().collect(Collectors.toMap(MetaColumn::getName, mc -> mc));
	}

	public List<String> getColumnNames() {
		final List<String> columNames = columns.stream().map(MetaColumn::getColumn).collect(Collectors.toList());

		// The audit names go first in a fixed order: columns title and code give id, created_on,
		// created_by, updated_on, updated_by, title, code.
		columNames.add(0, PRIMARY_KEY);
		columNames.add(1, CREATED_ON);
		columNames.add(2, CREATED_BY);
		columNames.add(3, UPDATED_ON);
		columNames.add(4, UPDATED_BY);

		return columNames;
	}

	public MetaColumn getColumn(final String columnName) {
		// Each audit name returns a new column on every call, never an entry from columns, so
		// changes made to it are not kept.
		if (PRIMARY_KEY.equals(columnName)) {
			return new MetaColumn(model, name, PRIMARY_KEY, "ID", "long");
		}
		if (CREATED_ON.equals(columnName)) {
			return new MetaColumn(model, name, CREATED_ON, "创建时间", "datetime");
		}
		if (CREATED_BY.equals(columnName)) {
			return new MetaColumn(model, name, CREATED_BY, "创建人", "bigint");
		}
		if (UPDATED_ON.equals(columnName)) {
			return new MetaColumn(model, name, UPDATED_ON, "更新时间", "datetime");
		}
		if (UPDATED_BY.equals(columnName)) {
			return new MetaColumn(model, name, UPDATED_BY, "更新人", "bigint");
		}
		return columnKeyMap().get(columnName);
	}

	public List<MetaColumn> getChildren() {
		return columns.stream().filter(MetaColumn::isCollection).collect(Collectors.toList());
	}

	public List<MetaColumn> getM2MColumn() {
		return columns.stream().filter(MetaColumn::isManyToMany).collect(Collectors.toList());
	}

	public MetaColumn findManyToManyColumn(final String model, final String mappedBy) {
		// A mappedBy that is non-null but blank picks the first column whose ref equals model; a
		// null or non-blank mappedBy is looked up by name through getColumn.
		if (mappedBy != null && !StrUtil.notBlank(mappedBy)) {
			return columns.stream().filter(column -> column.getRef().equals(model)).findFirst().orElse(null);
		} else {
			return getColumn(mappedBy);
		}
	}

	public Row getEmptyRow() {
		return Row.create();
	}

}
