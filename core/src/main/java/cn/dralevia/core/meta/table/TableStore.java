/*
 * Keeps MySQL tables in step with model definitions read from XML elements, and holds the
 * resulting table metadata in static caches keyed by table name and by model name. register
 * creates a missing table and then adds or alters each declared column, or creates and replaces
 * each declared index. It also records the tables that own many-to-many fields. createManyToMany
 * must run afterwards to build and create their join tables. All statements share one lazily
 * opened connection, which close releases.
 */
package cn.dralevia.core.meta.table;

import cn.dralevia.core.auth.AuthSecurity;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Slf4j
public class TableStore {

    /**
     * Table name vs table meta data lookup table.
     */
    private static final Cache<String, MetaTable> TABLES = CacheBuilder.newBuilder().maximumSize(1000).build();
    
    /**
     * Model name vs table meta data lookup table.
     */
    private static final Cache<String, MetaTable> MODELS = CacheBuilder.newBuilder().maximumSize(1000).build();
    /**
     * Join-table metadata keyed by model name, so the two sides of one many-to-many pair build the
     * join table only once. Like the other caches, it is static and shared by every instance, and
     * it may evict entries beyond 1000.
     */
    private static final Cache<String, MetaTable> M2M = CacheBuilder.newBuilder().maximumSize(1000).build();

    private final DataSource ds;
    /**
     * Opened only by register, so getColumnMap, createManyToMany and the SQL helpers need register
     * to have run first.
     */
    private Connection connection;
    private String packageName;
    /**
     * Names of tables with a many-to-many field, one entry per such field, so a table can appear
     * more than once.
     */
    private final List<String> names;

    public TableStore(DataSource ds) {
        this.ds = ds;
        this.names = new ArrayList<>();
    }

    /**
     * 注册表模型
     *
     * @throws SQLException
     */
    public void register(Element element, String packageName, Boolean audit, String model, String table) throws SQLException {
        // Reopens the connection after close, so one store can register again.
        if (connection == null || connection.isClosed()) {
            connection = ds.getConnection();
        }
        this.packageName = packageName;
        createTable(table);
        // Qualifies a bare model name, e.g. package "app.sale" and model "Order" give
        // "app.sale.Order"; a name with a dot is kept as it is.
        if (StrUtil.notBlank(packageName) && !model.contains(".")) {
            model = packageName + "." + model;
        }
        // A model already in the cache is reused and gets the new columns added to it, without the
        // audit setting and default columns that a new one gets.
        MetaTable mt = getModel(model);
        boolean isNewTable = false;
        if (mt == null) {
            isNewTable = true;
            mt = new MetaTable(this.packageName, model, table);
            // An audit attribute on the element overrides the audit argument, and only the exact
            // text "true" turns it on.
            if (element.hasAttribute("audit")) {
                mt.setAudit("true".equals(element.getAttribute("audit")));
            } else {
                mt.setAudit(audit);
            }
        }
        // Read once before the loop, so it shows the database as it was before this call's ALTER
        // statements.
        Map<String, MetaColumn> columnMap = getColumnMap(table);
        NodeList columnNodes = element.getChildNodes();
        for (int i = 0; i < columnNodes.getLength(); i++) {
            Node node = columnNodes.item(i);
            // Skips text and comment nodes, so only child elements become columns, and the tag
            // name is the column type.
            if (node instanceof Element column) {
                String type = column.getTagName();
                String name = column.getAttribute("name");

                MetaColumn mc = new MetaColumn(model, mt.getName(), name, type);
                mc.setColumn(getStr(column, "column"));
                mc.setTitle(getStr(column, "title"));
                mc.setNameField(getBool(column, "nameField"));

                mc.setRef(getStr(column, "ref"));
                mc.setMappedBy(getStr(column, "mappedBy"));

                mc.setLength(getInt(column, "length"));
                mc.setLarge(getBool(column, "large"));
                mc.setComment(getStr(column, "comment"));
                mc.setColumns(getStr(column, "columns"));
                mc.setSelection(getStr(column, "selection"));
                mc.setSequenceName(getStr(column, "sequence"));
                mc.setDefaultValue(getStr(column, "default"));

                mc.setRequired(getBool(column, "required"));
                mc.setUnique(getBool(column, "unique"));
                mc.setPassword(getBool(column, "password"));
                mc.setEmail(getBool(column, "email"));
                mc.setMask(getBool(column, "mask"));
                mc.setMaskType(getStr(column, "maskType"));
                mc.setMin(getInt(column, "min"));
                mc.setMax(getInt(column, "max"));
                mc.setHelp(getStr(column, "help"));
                mc.setTrueText(getStr(column, "trueText"));
                mc.setFalseText(getStr(column, "falseText"));
                mc.setSelection(getStr(column, "selection"));
                mc.setTable(getStr(column, "table"));
                // A string marked large is stored as longtext, which getColumnType maps to
                // LONGTEXT.
                if ("string".equals(type) && mc.getLarge()) {
                    mc.setType("longtext");
                }


                mt.addColumn(mc);
                // The first column becomes the name field, and any later column flagged nameField
                // replaces it.
                if (mc.getNameField() || StrUtil.isBlank(mt.getNameField())) {
                    mt.setNameField(name);
                }
                // An index element makes or replaces an index instead of a column, and collection
                // fields never add a column to this table.
                if ("index".equals(type)) {
                    createOrUpdateIndex(mt, mc);
                } else if (mc.isCollection()) {
                    if (mc.isManyToMany()) {
                        names.add(mt.getName());
                    }
                    //one to many不生成字段
                } else {
                    createOrUpdateColumn(mt, mc, columnMap);
                }
            }
        }
        if (isNewTable) {
            //默认字段，只有新增表才处理
            mt.addColumn(mt.getColumn("created_on"));
            mt.addColumn(mt.getColumn("created_by"));
            mt.addColumn(mt.getColumn("updated_on"));
            mt.addColumn(mt.getColumn("updated_by"));
        }
        // Caching under both keys comes last, so lookups only see a table after all its columns
        // are in place.
        TABLES.put(table, mt);
        MODELS.put(model, mt);
    }

    /**
     * The join table's name comes from the column's table attribute, then from the opposite
     * field's table attribute, and failing both from the two table names sorted and joined with an
     * underscore. It returns null when that join model is already cached.
     */
    public MetaTable generateMetaTable(String packageName, Boolean audit, MetaColumn column) {
        String tableName = null;
        if (StrUtil.notBlank(column.getTable())) {
            tableName = column.getTable();
        }
        if (column.getTargetTable() == null) {
            throw new NullPointerException("找不到对应的ref：" + tableName + " " + column.getRef());
        }

        // The opposite many-to-many field on the target table, matched by this model and mappedBy.
        // It may be null.
        MetaColumn targetColumn = column.getTargetTable().findManyToManyColumn(column.getModel(), column.getMappedBy());

        if (tableName == null && targetColumn != null && StrUtil.notBlank(targetColumn.getTable())) {
            tableName = targetColumn.getTable();
        }
        // Sorting makes both sides agree on one name, e.g. tables "user" and "role" both give
        // "role_user".
        if (tableName == null && targetColumn != null) {
            String table1 = column.getTableName();
            String table2 = targetColumn.getTableName();
            tableName = Stream.of(table1, table2).sorted().collect(Collectors.joining("_"));
        }

        if (tableName == null) {
            throw new RuntimeException("%s 的 many-to-many 字段 %s 无法确认表名，请检查配置".formatted(column.getTableName(), column.getName()));
        }

        // Set before the cache check, so the second side of a pair still learns the join table's
        // name even though it gets null back.
        column.setTable(tableName);

        // The model name is the package plus the table name turned into upper camel case by
        // StrUtil.
        String model = packageName + "." + StrUtil.upperFirst(StrUtil.toCamelCase(tableName));
        if (M2M.getIfPresent(model) != null) {
            return null;
        }

        MetaTable m2m = new MetaTable(packageName, model, tableName);
        m2m.setAudit(audit);
        //创建字段
        MetaColumn mc1 = new MetaColumn(m2m.getModel(), m2m.getName(), column.getName(), "many-to-one");
        mc1.setRef(column.getRef());
        mc1.setRequired(true);
        m2m.addColumn(mc1);
        // The second foreign key is named by mappedBy and points back at the owning model. Without
        // mappedBy it copies the opposite field's name and ref.
        if (StrUtil.notBlank(column.getMappedBy())) {
            MetaColumn mc2 = new MetaColumn(m2m.getModel(), m2m.getName(), column.getMappedBy(), "many-to-one");
            mc2.setRef(column.getModel());
            mc2.setRequired(true);
            m2m.addColumn(mc2);
        } else if (targetColumn != null && StrUtil.notBlank(targetColumn.getName())) {
            MetaColumn mc2 = new MetaColumn(m2m.getModel(), m2m.getName(), targetColumn.getName(), "many-to-one");
            mc2.setRef(targetColumn.getRef());
            mc2.setRequired(true);
            m2m.addColumn(mc2);
        }

        // A join table needs both foreign keys. With only one, it throws before anything is
        // cached.
        if (m2m.getColumns() != null && m2m.getColumns().size() >= 2) {
            column.setM2m(m2m);
            if (targetColumn != null) {
                targetColumn.setTable(tableName);
                targetColumn.setM2m(m2m);
            }
            M2M.put(model, m2m);
            return m2m;

        } else {
            throw new RuntimeException("%s 的 many-to-many 字段 %s 无法确认字段，请检查配置".formatted(column.getTableName(), column.getName()));
        }
    }

    /**
     * Needs register to have cached every owning table, because getTable reads the cache. Each new
     * join table is created, its two foreign-key columns are added, and it is cached like a
     * registered table.
     */
    public void createManyToMany() {
        for (String name : names) {
            MetaTable table = getTable(name);
            for (MetaColumn column : table.getM2MColumn()) {
                MetaTable mt = generateMetaTable(table.getPackageName(), table.getAudit(), column);
                if (mt == null) {
                    continue;
                }
                // Join tables get the same id and audit columns as any other table, and only the
                // two foreign keys are added here.
                createTable(mt.getName());
                Map<String, MetaColumn> columnMap = getColumnMap(mt.getName());

                for (MetaColumn mc : mt.getColumns()) {
                    createOrUpdateColumn(mt, mc, columnMap);
                }
                TABLES.put(mt.getName(), mt);
                MODELS.put(mt.getModel(), mt);
            }
        }
    }

    /**
     * Creates the table with id and the four audit columns only when SHOW TABLES returns no row.
     * A failure is rethrown unchecked, so registration stops.
     */
    private void createTable(String tableName) {
        String sql = "SHOW TABLES LIKE ?";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            Row result = executeQuery(sql, tableName);
            // A null row means SHOW TABLES found no match, which is the only case where CREATE
            // TABLE runs.
            if (result == null) {
                sql = """
                        CREATE TABLE %s (
                            %s BIGINT NOT NULL AUTO_INCREMENT,
                            %s DATETIME DEFAULT NULL,
                            %s BIGINT DEFAULT NULL,
                            %s DATETIME DEFAULT NULL,
                            %s BIGINT DEFAULT NULL,
                            PRIMARY KEY (%s)
                        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;
                        """.formatted(tableName, MetaTable.PRIMARY_KEY, MetaTable.CREATED_ON, MetaTable.CREATED_BY,
                                MetaTable.UPDATED_ON, MetaTable.UPDATED_BY, MetaTable.PRIMARY_KEY);
                execute(sql);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the column when the database lacks it. Otherwise it issues one MODIFY when any of type,
     * length, comment, nullability or default differs, and in each case the full definition comes
     * from getColumnType.
     */
    private void createOrUpdateColumn(MetaTable table, MetaColumn column, Map<String, MetaColumn> columnMap) {
        String name = column.getColumn();
        String type = column.getType();
        Integer length = column.getLength();
        String comment = column.getTitle();
        String defaultValue = column.getDefaultValue();
        boolean required = column.getRequired();
        if (!columnMap.containsKey(name)) {
            String sql = "ALTER TABLE %s ADD COLUMN `%s` %s;".formatted(table.getName(), name, getColumnType(type, column));
            execute(sql);
        } else {
            MetaColumn dbColumn = columnMap.get(name);
            boolean result = false;
            // The checks stop at the first difference. For example, a string column declared with
            // length 100 against a VARCHAR of 255 passes the type check and then triggers MODIFY
            // on length.
            if (!isTypeEquals(type, dbColumn.getType())) {
                result = true;
            } else if (length != null && !Objects.equals(length, dbColumn.getLength()) && length > 0) {
                result = true;
            } else if (!Objects.equals(dbColumn.getComment(), comment)) {
                result = true;
            } else if (dbColumn.getRequired() != required) {
                result = true;
            } else if (dbColumn.getDefaultValue() != null && !dbColumn.getDefaultValue().equals(defaultValue)) {
                result = true;
            }
            if (result) {
                String sql = "ALTER TABLE %s MODIFY COLUMN `%s` %s;".formatted(table.getName(), name, getColumnType(type, column));
                execute(sql);
            }
        }
    }

    /**
     * Builds the SQL type, comment, nullability and default. For example, a required string titled
     * "Name" with no length gives VARCHAR (255) COMMENT 'Name' NOT NULL. An unlisted type gets no
     * SQL type, only the nullability and default parts.
     */
    private String getColumnType(String type, MetaColumn column) {
        String label = escapeLiteral(column.getTitle());
        Integer length = column.getLength();
        Integer digit = column.getDigit();
        Integer scale = column.getScale();
        Boolean required = column.getRequired();
        String defaultValue = column.getDefaultValue();
        StringBuilder sb = new StringBuilder();
        if ("string".equals(type) || "image".equals(type)) {
            length = length == null ? 255 : length;
            sb.append("VARCHAR").append(" (").append(length).append(")").append(" COMMENT '").append(label).append("'");
        } else if (("longtext".equals(type))) {
            sb.append("LONGTEXT").append(" COMMENT '").append(label).append("'");
        } else if ("datetime".equals(type) || "date".equals(type)) {
            sb.append("DATETIME").append(" COMMENT '").append(label).append("'");
        } else if ("integer".equals(type)) {
            sb.append("INTEGER").append(" COMMENT '").append(label).append("'");
        }  else if ("long".equals(type)) {
            sb.append("BIGINT").append(" COMMENT '").append(label).append("'");
        }else if ("float".equals(type)) {
            sb.append("FLOAT").append(" COMMENT '").append(label).append("'");
        } else if ("decimal".equals(type)) {
            // Decimal defaults to precision 10 and scale 2, giving "decimal (10,2)".
            digit = digit == null ? 10 : digit;
            scale = scale == null ? 2 : scale;
            sb.append(type).append(" (").append(digit).append(",").append(scale)
                    .append(") COMMENT '").append(label).append("'");
        } else if ("text".equals(type)) {
            sb.append("LONGTEXT").append(" COMMENT '").append(label).append("'");
        } else if ("boolean".equals(type)) {
            sb.append("TINYINT").append(" (").append(1).append(")")
                    .append(" COMMENT '").append(label).append("'");
        } else if (type.endsWith("-to-one")) {
            sb.append("BIGINT").append(" COMMENT '").append(label).append("'");
        }
        // A null required value would fail to unbox here. Columns built by register always get a
        // boolean from getBool.
        sb.append(required ? " NOT NULL" : " NULL");
        if (StrUtil.notBlank(defaultValue)) {
            // Boolean defaults are turned into 1 or 0 first, then escaped like the comment.
            sb.append(" DEFAULT '%s'".formatted(escapeLiteral(getDefaultValue(column, defaultValue))));
        }
        return sb.toString();
    }

    /**
     * Escapes backslashes and quotes of a text put inside a single-quoted DDL literal.
     */
    private String escapeLiteral(String text) {
        // For example, it's becomes it''s, and a single backslash becomes two.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Only the boolean type is converted, and only the exact texts "true" and "false". Any other
     * value is returned unchanged.
     */
    public String getDefaultValue(MetaColumn column, String defaultValue) {
        if ("boolean".equals(column.getType())) {
            if ("true".equals(defaultValue)) {
                return "1";
            }

            if ("false".equals(defaultValue)) {
                return "0";
            }
        }
        return defaultValue;
    }

    /**
     * The index name comes from the column attribute and the indexed columns from columns, which
     * are compared with all the index's columns in order. non_unique is 0 for a unique index and 1
     * otherwise. On a mismatch the index is dropped and the recursive call recreates it. That call
     * finds no row, so the recursion ends.
     */
    private void createOrUpdateIndex(MetaTable table, MetaColumn column) {
        String name = column.getColumn();
        String sql = "SHOW INDEX FROM %s WHERE KEY_NAME = ?";
        Row result = executeQuery(sql.formatted(table.getName()), name);
        if (result == null || result.isEmpty()) {
            if (StrUtil.isEmpty(column.getColumns())) {
                log.warn("给表 {} 创建索引 {}，字段为空，无法创建", table.getName(), name);
            } else {
                // A non-unique index leaves the keyword empty, giving "CREATE  INDEX", which MySQL
                // accepts.
                String unique = column.getUnique() ? "unique" : "";
                sql = "CREATE %s INDEX %s ON %s(%s)".formatted(unique, name, table.getName(), column.getColumns());
                log.info("执行增加字段语句: {}", sql);
                execute(sql);
            }
        } else {
            int nonUnique = result.getInt("non_unique");
            int unique = column.getUnique() ? 0 : 1;
            // Joins the index's columns in index order, e.g. "a,b", for comparison with the
            // declared list.
            String columnName = executeQuery("SELECT GROUP_CONCAT(column_name ORDER BY seq_in_index) AS column_name"
                    + " FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = ?"
                    + " AND index_name = ?", table.getName(), name).getStr("column_name");
            // Spaces are removed from the declared list, so "a, b" matches the stored "a,b".
            if (!columnName.equals(column.getColumns().replace(" ", "")) || nonUnique != unique) {
                log.info("删除索引: {}", name);
                sql = "ALTER TABLE %s DROP INDEX %s".formatted(table.getName(), name);
                execute(sql);
                //重新创建索引
                createOrUpdateIndex(table, column);
            }
        }
    }

    //检查字段类型与数据库类型是否一致
    public boolean isTypeEquals(String type, String dbType) {
        // Maps a model type to the TYPE_NAME that JDBC metadata reports. Any unlisted type, such
        // as long, float or text, yields false, so createOrUpdateColumn issues MODIFY for it on
        // every registration.
        if ("string".equals(type) || "image".equals(type)) {
            return "varchar".equalsIgnoreCase(dbType);
        } else if ("integer".equals(type)) {
            return "int".equalsIgnoreCase(dbType);
        } else if ("boolean".equals(type)) {
            return "bit".equalsIgnoreCase(dbType);
        } else if ("datetime".equals(type) || "date".equals(type)) {
            return "datetime".equalsIgnoreCase(dbType);
        } else if ("decimal".equals(type)) {
            return "DECIMAL".equalsIgnoreCase(dbType);
        } else if ("longtext".equals(type)) {
            return "longtext".equalsIgnoreCase(dbType);
        } else if ("many-to-one".equals(type)) {
            return "bigint".equalsIgnoreCase(dbType);
        }
        return false;
    }

    /**
     * DOM returns an empty string, not null, for a missing attribute, so setters receive "" rather
     * than null.
     */
    public String getStr(Element column, String name) {
        return column.getAttribute(name);
    }

    /**
     * True only for the exact text "true", and a missing attribute gives false.
     */
    public Boolean getBool(Element column, String name) {
        return StrUtil.notBlank(column.getAttribute(name)) && StrUtil.equals("true", column.getAttribute(name));
    }

    /**
     * Null when the attribute is missing or blank. Text that is not a number throws
     * NumberFormatException and stops registration.
     */
    public Integer getInt(Element column, String name) {
        if (StrUtil.notBlank(column.getAttribute(name))) {
            return Integer.parseInt(column.getAttribute(name));
        }
        return null;
    }

    /**
     * Returns table meta data for the given table
     *
     * @param tableName the table name
     */
    public static MetaTable getTable(String tableName) {
        // Null for a null name or for a table that is not cached or was evicted.
        if (tableName == null) {
            return null;
        }
        return TABLES.getIfPresent(tableName);
    }

    /**
     * Returns table meta data for the given model.
     */
    public static MetaTable getModel(String model) {
        if (model == null) {
            return null;
        }
        return MODELS.getIfPresent(model);
    }

    /**
     * Finds the column with the given column name in the given model.
     *
     * @param model    the model of the table in which column to search
     * @param mapperBy the owner column name
     */
    public static MetaColumn getForeignColumn(String model, String mapperBy) {
        // Matches on the database column name, not the field name.
        MetaTable table = getModel(model);
        if (table == null) {
            return null;
        }
        return table.getColumns().stream().filter(column -> column.getColumn().equals(mapperBy)).findFirst().orElse(null);
    }

    /**
     * Returns fields for the given model.
     *
     * @param model the table model
     */
    public static List<Object> findFields(String model) {
        return findFields(model, null);
    }

    /**
     * Returns fields for the given model and fields.
     *
     * @param model  the table model
     * @param names  the field names
     */
    public static List<Object> findFields(final String model, final Collection<String> names) {
        List<Object> fields = new ArrayList<>();
        // requireNonNull makes an unknown model throw NullPointerException instead of returning an
        // empty list.
        MetaTable mt = MODELS.getIfPresent(model);
        List<MetaColumn> columns = Objects.requireNonNull(mt).getColumns();
        for (MetaColumn column : columns) {
            // Index entries are metadata only and are never returned as fields.
            if ("index".equals(column.getType())) {
                continue;
            }
            if (names == null || names.contains(column.getColumn())) {
                Map<String, Object> map = column.toMap();
                fields.add(map);
            }
        }
        return fields;
    }

    /**
     * Returns an object view permission.
     *
     * @param model the object name
     */
    public static Map<String, Object> getPermissions(String model) {
        // Returns null when there is no current user or when the user is a superuser. Otherwise it
        // returns the five permission flags checked through the AuthSecurity bean.
        RuntimeUser user = RuntimeUser.getUser();
        if (user != null && !user.isSuperUser()) {
            Map<String, Object> map = new HashMap<>();
            AuthSecurity security = SpringUtil.getBean(AuthSecurity.class);
            map.put("read", security.isPermitted(AuthSecurity.AccessType.READ, model));
            map.put("write", security.isPermitted(AuthSecurity.AccessType.WRITE, model));
            map.put("create", security.isPermitted(AuthSecurity.AccessType.CREATE, model));
            map.put("remove", security.isPermitted(AuthSecurity.AccessType.REMOVE, model));
            map.put("export", security.isPermitted(AuthSecurity.AccessType.EXPORT, model));
            return map;
        }
        return null;
    }

    /**
     * Keyed by column name in metadata order. A failure is rethrown unchecked.
     */
    public Map<String, MetaColumn> getColumnMap(final String tableName) {
        Map<String, MetaColumn> columnMap = new LinkedHashMap<>();
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            // 获取所有列信息
            try (ResultSet rs = metaData.getColumns(connection.getCatalog(), null, tableName, null)) {
                while (rs.next()) {
                    MetaColumn column =
                            new MetaColumn(null, rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
                    column.setLength(Integer.parseInt(rs.getString("COLUMN_SIZE")));
                    // Required means the database reports the column as not nullable. Unknown
                    // nullability counts as not required.
                    column.setRequired(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
                    column.setComment(rs.getString("REMARKS"));
                    column.setDefaultValue(rs.getString("COLUMN_DEF"));
                    // The remarks are also copied into the title, because createOrUpdateColumn
                    // compares the declared title with the database comment.
                    column.setTitle(column.getComment());
                    columnMap.put(column.getName(), column);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return columnMap;
    }

    /**
     * Failures are rethrown unchecked after printing the statement.
     */
    private void execute(String sql) {
        // Each statement runs on its own Statement, which is closed even when it fails.
        try (Statement st = connection.createStatement()) {
            st.execute(sql);
        } catch (Exception e) {
            System.err.println(sql);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns only the first row, keyed by lower-case column name, or null when there is none.
     */
    private Row executeQuery(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            // Only the first row is read, so queries that expect one row, such as the GROUP_CONCAT
            // lookup, rely on this.
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            Row row = Row.create();
            ResultSetMetaData rsmd = rs.getMetaData();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                // Lower-casing lets callers read keys such as "non_unique" whatever case the
                // driver reports.
                String column = rsmd.getColumnName(i + 1).toLowerCase();
                row.set(column, rs.getObject(i + 1));
            }
            return row;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() throws SQLException {
        // The store can still be used after this, because register reopens the connection.
        if (connection != null) {
            connection.close();
        }
    }

}
