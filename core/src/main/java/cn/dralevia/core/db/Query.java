/*
 * Builds and runs SQL against one table described by a MetaTable, or against a raw SQL string
 * given to createQuery; select, update and delete statements alias the table "self". Filters,
 * order specs and Selector fields pass through one JoinHelper per Query, which turns dotted paths
 * such as self.customer.name into LEFT JOIN aliases, so joins accumulate over all calls on the
 * same Query. Before each run, replaceNamedParameters rewrites ":name" markers to "?" and builds
 * the positional value list that bind hands to a JdbcClient bean. Each run is timed with a
 * StopWatch and then published as an AuditEvent carrying the final SQL and values. Call filter and
 * order before select, since a Selector fixes its SQL when it is made; named values can be bound
 * any time before a run.
 */
package cn.dralevia.core.db;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.mapper.ColumnRowMapper;
import cn.dralevia.core.db.mapper.ListRowMapper;
import cn.dralevia.core.db.mapper.ObjectRowMapper;
import cn.dralevia.core.db.type.JsonFunction;
import cn.dralevia.core.listener.event.AuditEvent;
import cn.dralevia.core.meta.table.MetaColumn;
import cn.dralevia.core.meta.table.MetaTable;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.module.MaskManager;
import cn.dralevia.core.script.ScriptBindings;
import cn.dralevia.core.util.AesUtil;
import cn.dralevia.core.util.HttpUtil;
import cn.dralevia.core.util.ObjUtil;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.StrUtil;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.util.StopWatch;

/**
 * Lombok generates accessors for the fields; setMaxResults is written out below so that it can
 * return this for chaining.
 */
@Getter
@Setter
public class Query {

    /**
     * Captures a dotted field path: a first segment of at least two word characters starting with
     * a letter or underscore, then any number of ".segment" parts, each optionally preceded by
     * "[]". In pathPattern, for "self.customer.name" group 1 is "customer.name".
     */
    private static final String NAME_PATTERN = "((?:[a-zA-Z_]\\w+)(?:(?:\\[\\])?\\.\\w+)*)";

    private static final Pattern PLACEHOLDER_PLAIN = Pattern.compile("(?<!\\?)\\?(?!(\\d+|\\?))");

    private static final Pattern PLACEHOLDER_INDEXED = Pattern.compile("\\?\\d+");


    /**
     * Table the generated statements read and write; null for queries made by createQuery, for
     * which getTableName gives "".
     */
    private MetaTable meta;
    /**
     * Filter text after JoinHelper.parse has rewritten its self. paths; set at most once, by
     * filter().
     */
    private String filter;
    /**
     * Positional values for plain "?" markers in the filter; replaceNamedParameters appends them
     * after all named values.
     */
    private Object[] params;
    /**
     * Values for ":name" markers, filled by bind and created on the first bind call.
     */
    private Map<String, Object> namedParams;
    /**
     * Either "" or a clause starting " ORDER BY ", grown one item per order() call.
     */
    private String orderBy;
    /**
     * Resolved order names without any DESC suffix, in call order.
     */
    private List<String> orderNames;
    /**
     * Shared by filter, order and Selector, so the joins each of them needs end up in the same
     * FROM clause.
     */
    private JoinHelper joinHelper;
    /**
     * Raw SQL from createQuery; when non-blank, selectQuery() uses it in place of the generated
     * SELECT.
     */
    private String sql;
    /**
     * Row cap used by getSingleResult and Selector.values; null or a non-positive value means no
     * cap.
     */
    private Integer maxResults;

    /**
     * Leaves every field null; createQuery pairs it with a raw SQL string, so no table, join
     * helper or order clause is set.
     */
    public Query() {

    }

    /**
     * Starts orderBy empty so the first order() call knows to open the clause.
     */
    public Query(MetaTable meta) {
        this.meta = meta;
        this.orderBy = "";
        this.orderNames = new ArrayList<>();
        this.joinHelper = new JoinHelper(meta);
    }

    /**
     * A later filter is appended to the raw SQL as " WHERE ..." by selectQuery(), which adds no
     * joins or order to it.
     */
    public static Query createQuery(String sql) {
        var q = new Query();
        q.sql = sql;
        return q;
    }

    public static Query of(MetaTable meta) {
        return new Query(meta);
    }

    /**
     * Looks the table up by name through TableStore and builds the Query from it.
     */
    public static Query of(String table) {
        var meta = TableStore.getTable(table);
        return of(meta);
    }

    /**
     * A Query takes one filter; a second call, including the one inside findById, throws. Self
     * paths are rewritten, so "self.customer.name = ?" becomes "_customer.name = ?" and registers
     * a LEFT JOIN. The varargs array becomes params, bound after any named values.
     */
    public Query filter(String filter, Object... params) {
        if (this.filter != null) {
            throw new IllegalStateException("Query is already filtered.");
        }
        if (StrUtil.isBlank(filter)) {
            throw new IllegalArgumentException("filter string is required.");
        }
        // Only createQuery leaves joinHelper null; that raw SQL path keeps the filter text as
        // given.
        if (joinHelper == null) {
            this.filter = filter;
        } else {
            this.filter = joinHelper.parse(filter);
        }
        this.params = params;
        return this;
    }


    /**
     * Collects each distinct ":name" or ":a.b" marker, colon included, in order of first
     * appearance. For "x = :x AND id IN (:ids) OR y = :x" the result is [":x", ":ids"].
     */
    public Set<String> extractNamedParameters(String sql) {
        Set<String> params = new LinkedHashSet<>();
        Pattern pattern = Pattern.compile("(:\\w+(\\.\\w+)*)");
        Matcher matcher = pattern.matcher(sql);
        while (matcher.find()) {
            String param = matcher.group(1);
            params.add(param);
        }
        return params;
    }


    /**
     * Adds one sort item per call; a leading "-" sorts descending, and the name goes through
     * joinName, so a dotted path adds a join. order("code").order("-customer.name") gives " ORDER
     * BY self.code, _customer.name DESC". It needs a Query built from a MetaTable, where orderBy
     * and joinHelper are set.
     */
    public Query order(String spec) {
        if(!orderBy.isEmpty()) {
            orderBy += ", ";
        } else {
            orderBy = " ORDER BY ";
        }
        String name = spec.trim();
        // Names are given without "self.", which joinName adds itself; a prefixed name is refused
        // rather than mapped.
        if (name.matches("(-)?\\s*(self\\.).*")) {
            throw new IllegalArgumentException("Query#order(String) called with 'self' prefixed argument: " + spec);
        }
        if (name.charAt(0) == '-') {
            name = joinHelper.joinName(name.substring(1));
            orderBy += name + " DESC";
        } else {
            name = joinHelper.joinName(name);
            orderBy +=name;
        }
        orderNames.add(name);
        return this;

    }


    //名称参数替换
    public List<Object> replaceNamedParameters(AtomicReference<String> atomic) {
        // Rewrites the SQL held by atomic in place and returns its values. Each distinct name, in
        // order of first appearance, is replaced by "?" markers and its value added; the filter's
        // positional params follow. Values are bound by index, so this order must match the order
        // of markers in the rewritten text. namedParams must be set by bind whenever the SQL holds
        // a name. "a IN (:ids) AND b = :x" with ids=[1,2] and x=5 becomes "a IN (?,?) AND b = ?"
        // with [1, 2, 5].
        String sql = atomic.get();
        Set<String> namedParameters = extractNamedParameters(sql);
        List<Object> params = new ArrayList<>();
        for (var named : namedParameters) {
            // The key drops the colon; when a dotted name has no value under its full key, it is
            // resolved by walking nested values.
            Object value = namedParams.get(named.substring(1));
            if (value == null && named.indexOf('.', 1) >= 0) {
                value = getDottedValue(named.substring(1));
            }
            // A collection expands to one marker per element, so an IN list takes its size at run
            // time.
            if (value instanceof Collection values) {
                var placeholders = String.join(",", Collections.nCopies(values.size(), "?"));
                // An empty collection joins to an empty string; a single marker bound to -1L keeps
                // "IN (?)" well formed.
                if(StrUtil.isBlank(placeholders)) {
                    placeholders = "?";
                    values = List.of(-1L);
                }
                sql = sql.replaceAll(named, placeholders);
                params.addAll(values);
            } else {
                // A scalar name is rewritten wherever no further name character follows it, so
                // ":a " becomes "? ", ":a)" becomes "?)" and ":a" at the end becomes "?", while
                // ":ab" and ":a.b" are left to their own names.
                String replaceNamed = Pattern.quote(":" + named.substring(1)) + "(?![\\w.])";
                sql = sql.replaceAll(replaceNamed, "?");
                params.add(value);
            }
        }
        atomic.set(sql);
        // Positional filter values come after every named value in the returned list.
        if (this.params != null && this.params.length > 0) {
            params.addAll(Arrays.asList(this.params));
        }

        return params;
    }


    /**
     * An exact key such as "order.customer" wins; otherwise the first segment is looked up and the
     * rest is walked by getRelatedValue.
     */
    private Object getDottedValue(String dottedName) {
        Object value = namedParams.get(dottedName);
        if (value != null) {
            return value;
        }
        List<String> names = Splitter.on('.').splitToList(dottedName);
        return getRelatedValue(namedParams.get(names.get(0)), names.subList(1, names.size()));
    }

    /**
     * Steps through maps by key; across a collection, each element takes the step and the results
     * form a list. For {"items": [{"id": 1}, {"id": 2}]} and "items.id" the value becomes [1, 2],
     * which then expands to two markers. Values of other types pass a step unchanged, and a null
     * ends the walk.
     */
    private Object getRelatedValue(Object value, Collection<String> subNames) {
        for (var name : subNames) {
            if (value == null) {
                break;
            }
            if (value instanceof Map<?, ?> map) {
                value = map.get(name);
            } else if (value instanceof Collection<?> items) {
                value = items.stream().map(item -> getRelatedValue(item, Collections.singleton(name))).collect(Collectors.toList());
            }
        }
        return value;
    }

    /**
     * Selects self.id first, then the given fields; Selector describes how the names map to
     * columns.
     */
    public Selector select(String... names) {
        return new Selector(true, names);
    }

    /**
     * With primary false, self.id is left out of both the select list and the row.
     */
    public Selector select(boolean primary, String... names) {
        return new Selector(primary, names);
    }

    /**
     * Builds "SELECT self.* FROM table self" plus the joins registered so far and the filter. With
     * update true it stops there, without ORDER BY and without the DISTINCT that fixSelect adds
     * once a path crosses a collection.
     */
    public String selectQuery(boolean update) {
        var sb = new StringBuilder("SELECT self.* FROM ")
                .append(meta.getName()).append(" self")
                .append(joinHelper.toString());
        if (filter != null && !filter.trim().isEmpty()) {
            sb.append(" WHERE ").append(filter);
        }
        if(update) {
            return sb.toString();
        }
        sb.append(orderBy);
        return joinHelper.fixSelect(sb.toString());
    }

   /**
    * Raw SQL from createQuery takes precedence; only the filter is appended to it.
    */
   public String selectQuery() {
        if(StrUtil.notBlank(sql))  {
            var sb = new StringBuilder(sql);
            if (filter != null && !filter.trim().isEmpty()) {
                sb.append(" WHERE ").append(filter);
            }
            return sb.toString();
        } else {
            return selectQuery(false);
        }
    }

    /**
     * Counts ids over the same joins and filter as selectQuery, without ORDER BY. After a join
     * through a collection, fixSelect gives "SELECT COUNT(DISTINCT self.id) ...", so a parent
     * matched through several children is counted once.
     */
    public String countQuery() {
        var sb = new StringBuilder("SELECT COUNT(self.id) FROM ")
                .append(meta.getName()).append(" self")
                .append(joinHelper.toString());

        if (filter != null && !filter.trim().isEmpty()) {
            sb.append(" WHERE ").append(filter);
        }
        return joinHelper.fixSelect(sb.toString());
    }

    /**
     * Runs countQuery with named and positional values resolved, then reads the single value as a
     * Long.
     */
    public long count() {
        var atomic = new AtomicReference<>(countQuery());
        var params = replaceNamedParameters(atomic);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        // The watch spans only the database call; the audit event is published after it with the
        // final SQL and the bound values.
        StopWatch watch = new StopWatch();
        watch.start();
        Long result = (Long) ss.query().singleValue();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Lists the map's keys that are table columns, except "id", as backquoted columns, then lists
     * the same keys as ":key" markers. Both lists walk the same key set with the same filters, so
     * they line up. {id: 5, name: "a", extra: 1} on a table with a name column gives "INSERT INTO
     * t (`name`) VALUES (:name)".
     */
    public String insertQuery(Map<String, Object> values) {
        var columnNames = meta.getColumnNames();
        var items = values.keySet().stream()
                .filter(key -> !key.equals("id"))
                .filter(columnNames::contains)
                .map(key -> String.format("`%s`",key))
                .collect(Collectors.joining(", "));

        StringBuilder sb = new StringBuilder("INSERT INTO ").append(meta.getName())
                .append(" (").append(items).append(")")
                .append(" VALUES (");
        items = values.keySet().stream()
                .filter(key -> !key.equals("id"))
                .filter(columnNames::contains)
                .map(key -> String.format(":%s",key))
                .collect(Collectors.joining(", "));

        sb.append(items).append(")");
        return sb.toString();

    }

    /**
     * Adds audit values to the caller's map, inserts, and writes the generated key back under
     * "id"; an empty map (per ObjUtil.isEmpty) inserts nothing and returns 0. Audit keys reach the
     * statement only when the table has those columns. The filter and bound names play no part
     * here.
     */
    public int insert(Map<String, Object> values) {
        if(ObjUtil.isEmpty(values)) {
            return 0;
        }
        RuntimeUser user = RuntimeUser.getUser();
        if(user != null) {
            values.put("created_by", user.getId());
        }
        values.put("created_on", new Date());
        values.put("updated_on", new Date());

        String insertQuery = insertQuery(values);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(insertQuery);
        // The markers are resolved by JdbcClient's own named binding from the map, not by
        // replaceNamedParameters.
        ss.params(values);
        KeyHolder keyHolder = new GeneratedKeyHolder();

        StopWatch watch = new StopWatch();
        watch.start();
        int count = ss.update(keyHolder);
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),insertQuery,watch.getTotalTimeMillis(),values));
        // The caller's map now carries the new row id as a long.
        values.put("id", keyHolder.getKey().longValue());
        return count;
    }

    /**
     * Builds "UPDATE t self SET self.a = :a, ..." over the map's column keys except "id"; the SET
     * order follows the map's key order, and the filter is appended as given.
     */
    public String updateQuery(Map<String, Object> values, String filter) {
        var columnNames = meta.getColumnNames();
        var items = values.keySet().stream()
                .filter(key -> !key.equals("id"))
                .filter(columnNames::contains)
                .map(key -> String.format("self.%s = :%s",key,key))
                .collect(Collectors.joining(", "));

        StringBuilder sb = new StringBuilder("UPDATE ").append(meta.getName()).append(" self")
                .append(" SET ").append(items);
        if(StrUtil.notBlank(filter)) {
            sb.append(" WHERE ").append(filter);
        }
        return sb.toString();
    }

    /**
     * Stamps updated_by and updated_on into the caller's map. A map with an "id" key updates that
     * one row and ignores the filter; otherwise every row matching the filter is updated, and a
     * blank filter leaves no WHERE clause at all.
     */
    public int update(Map<String, Object> values) {
        if(ObjUtil.isEmpty(values)) {
            return 0;
        }
        RuntimeUser user = RuntimeUser.getUser();
        if(user != null) {
            values.put("updated_by", user.getId());
        }
        values.put("updated_on", new Date());
        if(values.containsKey("id")) {
            return updateById(values);
        }
        // The map's entries join namedParams so the SET markers resolve through
        // replaceNamedParameters, followed by the filter's own names and positional values. With
        // values {name: "b"}, where name is the only matching column, and filter "self.code = ?"
        // with "X", the SQL becomes "UPDATE t self SET self.name = ? WHERE self.code = ?" bound to
        // ["b", "X"].
        bind(values);
        var atomic = new AtomicReference<>(updateQuery(values, filter));
        var params = replaceNamedParameters(atomic);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Updates the row whose id is in the map, binding every marker by name straight from the map;
     * the Query's filter and bound names are not used.
     */
    public int updateById(Map<String, Object> values) {
        var updateQuery = updateQuery(values, "self.id = :id");

        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(updateQuery);
        ss.params(values);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),updateQuery,watch.getTotalTimeMillis(),values));
        return result;
    }


    /**
     * Runs the SQL text as given with positional values and rewrites nothing; the audit event uses
     * this Query's table name, which is "" when it has none.
     */
    public int execute(String sql, Object... params) {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(sql);
        ss.params(params);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),sql,watch.getTotalTimeMillis(),Arrays.asList(params)));
        return result;
    }


    public String deleteQuery(String filter) {
        // The table is aliased "self" (multi-table form), as the filters name their columns.
        StringBuilder sb = new StringBuilder("DELETE self FROM ").append(meta.getName()).append(" self");
        if(StrUtil.notBlank(filter)) {
            sb.append(" WHERE ").append(filter);
        }
        return sb.toString();
    }

    /**
     * A row with an "id" key deletes just that id. Otherwise the row's entries are not bound, and
     * the statement is this Query's filter with its bound names and values.
     */
    public int delete(Row values) {
        if(ObjUtil.isEmpty(values)) {
            return 0;
        }
        if(values.containsKey("id")) {
            return delete(values.getId());
        }
        var atomic = new AtomicReference<>(deleteQuery(filter));
        var params = replaceNamedParameters(atomic);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Deletes every row matching the filter; a null or blank filter leaves no WHERE clause, so
     * every row of the table is deleted.
     */
    public int delete() {
        var atomic = new AtomicReference<>(deleteQuery(filter));
        var params = replaceNamedParameters(atomic);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Wraps the id in a one-element list so that the IN path handles it.
     */
    public int delete(Long id) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        return delete(ids);
    }

    public int delete(List<Long> ids) {
        // The ids are bound as a collection and expanded to one marker each. An empty list becomes
        // "id IN (?)" bound to -1L. The filter is not in this statement, so neither are its params.
        if (filter != null) {
            // A fresh Query on the same table carries no filter and no bound names, so the id
            // statement is built there.
            return Query.of(meta).delete(ids);
        }
        var atomic = new AtomicReference<>(deleteQuery("id IN (:ids)"));
        // Added to namedParams beside any earlier bindings; only names that appear in the
        // statement are rewritten.
        bind("ids", ids);
        var params = replaceNamedParameters(atomic);
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        int result = ss.update();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Runs the SELECT from selectQuery(), raw SQL included, and maps each row with
     * ObjectRowMapper.
     */
    public List<Object> getResultList() {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        var query = selectQuery();
        var atomic = new AtomicReference<>(query);
        var params = replaceNamedParameters(atomic);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);

        StopWatch watch = new StopWatch();
        watch.start();
        List<Object> result = ss.query(new ObjectRowMapper()).list();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * maxResults is appended as a LIMIT after any ORDER BY; JdbcClient's single() expects exactly
     * one row.
     */
    public Object getSingleResult() {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        var query = selectQuery();
        if(getMaxResults() != null && getMaxResults() > 0) {
            query += " limit " + getMaxResults();
        }
        var atomic = new AtomicReference<>(query);
        var params = replaceNamedParameters(atomic);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);

        StopWatch watch = new StopWatch();
        watch.start();
        Object result = ss.query(new ObjectRowMapper()).single();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result;
    }


    /**
     * Sets this Query's filter to "id = ?", so it throws when a filter is already set and keeps
     * the id filter afterwards. The SQL holds only that positional marker, so bind(ss) binds
     * params directly without replaceNamedParameters.
     */
    public Row findById(Long id) {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);

        filter("%s = ?".formatted("id"), id);
        var sql = selectQuery();

        JdbcClient.StatementSpec ss = jdbcClient.sql(sql);
        bind(ss);
        StopWatch watch = new StopWatch();
        watch.start();
        Optional<Row> result = ss.query(new ColumnRowMapper()).optional();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),sql,watch.getTotalTimeMillis(),Arrays.stream(params).toList()));
        return result.orElse(null);
    }

    /**
     * LIMIT 1 follows any ORDER BY, so optional() sees at most one row; with no match the result
     * is null.
     */
    public Row fetchOne() {

        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        var sql = selectQuery() + " limit 1";
        var atomic = new AtomicReference<>(sql);
        var params = replaceNamedParameters(atomic);
        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        Optional<Row> result = ss.query(new ColumnRowMapper()).optional();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(),atomic.get(),watch.getTotalTimeMillis(),params));
        return result.orElse(null);
    }


    /**
     * Page 0 means all rows, unpaged.
     */
    public List<Row> fetch() {
        return fetch(0, 0);
    }


    /**
     * Replaces "self.*" with the given column expression, after any DISTINCT from fixSelect, and
     * maps each row to clazz. It builds from selectQuery(false), so raw SQL from createQuery is
     * not used here.
     */
    public <T> List<T> fetch(String column, Class<T> clazz) {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        String selectQuery = selectQuery(false);
        selectQuery = selectQuery.replace("self.*", column);
        var atomic = new AtomicReference<>(selectQuery);
        var params = replaceNamedParameters(atomic);

        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        List<T> result = ss.query(clazz).list();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(), atomic.get(), watch.getTotalTimeMillis(),params));
        return result;
    }

    /**
     * Pages start at 1, and both arguments must be positive to page. Page 3 of size 20 appends "
     * limit 40,20" after ORDER BY, skipping 40 rows; size is a long, so the offset is computed in
     * long.
     */
    public List<Row> fetch(int page, long size) {
        JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
        String query = selectQuery();

        if(page > 0 & size > 0) {
            query += " limit " + (page - 1) * size + "," + size;
        }

        var atomic = new AtomicReference<>(query);
        var params = replaceNamedParameters(atomic);

        JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
        bind(ss,params);
        StopWatch watch = new StopWatch();
        watch.start();
        List<Row> result = ss.query(new ColumnRowMapper()).list();
        watch.stop();
        // 触发审计事件
        SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(), atomic.get(), watch.getTotalTimeMillis(),params));
        return result;
    }


    /**
     * Returns "" when the Query has no table, as with createQuery; the audit events carry this
     * name.
     */
    public String getTableName() {
        if(meta == null) {
            return "";
        }
        return meta.getName();
    }

    /**
     * A null id inserts; otherwise update runs, which takes the by-id path when the row holds an
     * "id" key.
     */
    public int saveOrUpdate(Row values) {

        return values.getId() == null ? insert(values) : update(values);
    }

    /**
     * Copies the map's entries into namedParams, read back through ScriptBindings.getVariables()
     * whether the map already is a ScriptBindings or is wrapped in a new one. Later binds
     * overwrite earlier values of the same name, and a null map only makes sure namedParams
     * exists.
     */
    public Query bind(Map<String, Object> params) {
        ScriptBindings bindings;
        if(params instanceof ScriptBindings scriptBindings) {
            bindings = scriptBindings;
        } else {
            Map<String, Object> variables = Maps.newHashMap();
            if(params != null) variables.putAll(params);
            bindings = new ScriptBindings(variables);
        }
        if(this.namedParams == null) {
            this.namedParams = Maps.newHashMap();
        }
        if(params != null) this.namedParams.putAll(bindings.getVariables());
        return this;
    }



    /**
     * Binds one name; a collection value is expanded by replaceNamedParameters into one marker per
     * element.
     */
    public Query bind(String name, Object value) {
        Map<String, Object> params = Maps.newHashMap();
        params.put(name, value);
        return bind(params);
    }

    /**
     * Binds the filter's positional params, which must have been set by filter(), as findById
     * does.
     */
    public void bind(JdbcClient.StatementSpec ss) {
        bind(ss, Arrays.stream(params).toList());
    }


    /**
     * JDBC indexes start at 1, so list element i goes to marker i + 1; a null or empty list binds
     * nothing.
     */
    public void bind(JdbcClient.StatementSpec ss, List<Object> params) {
        if(params == null || params.isEmpty()) return;
        for (int i = 0; i < params.size(); i++) {
            ss.param(i + 1, params.get(i));
        }

    }

    /**
     * Returns this so that a cap can be chained into a query.
     */
    public Query setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /**
     * Gives the SELECT text that getResultList would run, before its named markers are rewritten.
     */
    @Override
    public String toString() {
        return selectQuery();
    }




    /**
     * Runs a SELECT over chosen fields of the outer Query's table and turns each result row into a
     * Row. Its SQL is built once in the constructor from the outer filter, order and joins, so
     * later filter or order calls do not reach it; named values are read from the outer
     * namedParams on each run. names holds the field of every selected column in select order, so
     * index i of a result row belongs to names.get(i).
     */
    public class Selector {

        /**
         * "id" comes first, matching "self.id" at the head of the select list; it is removed when
         * the id is not selected.
         */
        private final List<String> names = Lists.newArrayList("id");
        /**
         * Collection fields take no column; fetchCollections loads them with extra queries per
         * row.
         */
        private final List<String> collections = Lists.newArrayList();

        /**
         * The finished SELECT, still holding its ":name" markers and without LIMIT.
         */
        private String query;


        /**
         * For select("name", "customer", "tags"), where customer references a table whose target
         * name is name and tags is a collection, selects become "self.id, self.name,
         * self.customer, _customer.name", names become [id, name, customer, customer.name], and
         * tags goes to collections. The joined name column right after each reference lets
         * parseResultRow pair them.
         */
        private Selector(boolean primary, String ... names) {
            List<String> selects = Lists.newArrayList();
            if(primary) {
                selects.add("self.id");
            } else {
                this.names.remove("id");
            }
            for(var name: names) {
                var column = getColumn(name);
                if(column != null) {
                    String alias = joinHelper.joinName(name);
                    if(alias != null) {
                        selects.add(alias);
                        this.names.add(name);
                    } else {
                        collections.add(name);
                    }
                    if(column.isReference() && column.getTargetName() != null) {
                        this.names.add(name + "." + column.getTargetName());
                        selects.add(joinHelper.joinName(name + "." + column.getTargetName()));
                    }
                } else if(name.indexOf('.') > -1) {
                    var func = JsonFunction.fromPath(name);
                    column = getColumn(func.getField());
                    if(column != null && column.isReference()) {
                        this.names.add(func.getField() + "." + func.getAttribute());
                        selects.add(joinHelper.joinName(func.getField() + "." + func.getAttribute()));
                    }
                }
            }
            var sb = new StringBuilder("SELECT ")
                    .append(Joiner.on(", ").join(selects))
                    .append(" FROM ")
                    .append(meta.getName()).append(" self")
                    .append(joinHelper.toString());
            if(filter != null && !filter.trim().isEmpty()) {
                sb.append(" WHERE ").append(filter);
            }
            sb.append(orderBy);
            // DISTINCT is added when a path in the filter, the order or these names crossed a
            // collection.
            query = joinHelper.fixSelect(sb.toString());
        }

        public List<List<Object>> values(int page,int size) {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
            // Pages start at 1. maxResults applies only when no page is given. The LIMIT is
            // appended to a copy of the stored query, so the Selector can run again.
            String query = this.query;
            if(page > 0 &size > 0 ) {
                query += " limit " + (page-1) * size + "," + size;
            } else if(getMaxResults() != null && getMaxResults() > 0) {
                query += " limit " + getMaxResults();
            }
            var atomic = new AtomicReference<>(query);
            // Named markers are rewritten on every call, so values bound after select() are used.
            var params = replaceNamedParameters(atomic);

            JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
            bind(ss,params);
            // ListRowMapper gives each row as a list of column values in select order, matching
            // names.
            List<List<Object>> result = ss.query(new ListRowMapper()).list();
            stopWatch.stop();
            // 触发审计事件
            SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(), atomic.get(), stopWatch.getTotalTimeMillis(), params));
            return result;

        }

        /**
         * Takes the first row under LIMIT 1, or null when there is none.
         */
        public List<Object> findOne() {
            JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
            String query = this.query + " limit 1";
            var atomic = new AtomicReference<>(query);
            var params = replaceNamedParameters(atomic);

            JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
            bind(ss,params);
            StopWatch watch = new StopWatch();
            watch.start();
            List<List<Object>> result = ss.query(new ListRowMapper()).list();
            watch.stop();
            // 触发审计事件
            SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(), atomic.get(), watch.getTotalTimeMillis(), params));
            if(result.isEmpty()) return null;
            return result.get(0);
        }

        /**
         * Runs the query without LIMIT and maps each row to clazz.
         */
        public <T> List<T> fetch(Class<T> clazz) {
            JdbcClient jdbcClient = SpringUtil.getBean(JdbcClient.class);
            var atomic = new AtomicReference<>(query);
            var params = replaceNamedParameters(atomic);

            JdbcClient.StatementSpec ss = jdbcClient.sql(atomic.get());
            bind(ss,params);
            StopWatch watch = new StopWatch();
            watch.start();
            List<T> result = ss.query(clazz).list();
            watch.stop();
            // 触发审计事件
            SpringUtil.publishEvent(new AuditEvent(this,HttpUtil.getRequest(),getTableName(), atomic.get(), watch.getTotalTimeMillis(), params));
            return result;
        }

        public List<Row> fetch() {
            return fetch(0,0,true);
        }
        public List<Row> fetch(boolean parse) {
            return fetch(0,0,parse);
        }
        public List<Row> fetch(int page,int size) {return fetch(page,size,true);}

        /**
         * Loads rows through values() and builds one Row each; parse controls whether references
         * become {id, name} maps and whether dotted names are kept.
         */
        public List<Row> fetch(int page,int size,boolean parse) {
            List<List<Object>> data = values(page,size);
            List<Row> result = Lists.newArrayList();
            for(List<Object> items: data) {
                Row row = Row.create();
                parseResultRow(items,row,parse);
                result.add(row);
            }
            return result;
        }



        public Row fetchOne() {
            return fetchOne(true);
        }

        /**
         * Returns an empty Row, never null, when nothing matches.
         */
        public Row fetchOne(boolean parse) {
            List<Object> items = findOne();
            Row row = Row.create();
            if(items != null) {
                parseResultRow(items,row,parse);
            }
            return row;
        }

        /**
         * Walks names and items side by side and skips names with no column. Non-empty values are
         * first decrypted when the column is marked mask, then masked by its mask type. When each
         * field has a column and parse is set, names [id, name, customer, customer.name] with
         * items [1, "A", 7, "Acme"] give {id: 1, name: "A", customer: {id: 7, name: "Acme"}};
         * without parse, customer stays 7 and customer.name is dropped.
         */
        private void parseResultRow(List<Object> items,Row row,boolean parse) {
            for(int i = 0; i< names.size(); i++) {
                String name = names.get(i);
                Object value = items.get(i);
                MetaColumn column = getColumn(name);
                if(column != null) {
                    if (ObjUtil.notEmpty(value)) {
                        if(Boolean.TRUE.equals(column.getMask())) {
                            value = AesUtil.decrypt(value.toString());
                        }
                        if (StrUtil.notBlank(column.getMaskType())) {
                            value = MaskManager.mask(column.getMaskType(),value);
                        }
                    }
                    if(parse || !name.contains(".")) {
                        if(parse && column.isReference() && StrUtil.notBlank(column.getRef())) {
                            // the reference's name column follows it, so it is consumed here
                            value = getReferenceValue(items, i++);
                        }

                        row.put(name, value);
                    }
                }
            }
            // items.get(0) is taken as the row id, which holds when the Selector was made with
            // primary true.
            if(!collections.isEmpty()) {
                row.putAll(fetchCollections(items.get(0)));
            }

        }

        /**
         * Pairs the reference id at index at with the joined value after it, keyed by the
         * following name minus its "field." prefix; "customer" and "customer.name" give {id: 7,
         * name: "Acme"}.
         */
        private Object getReferenceValue(List<Object> items,int at) {
            Map<String,Object> value = Maps.newHashMap();
            String name = names.get(at);
            String nameField = names.get(at+1).replace(name + ".", "");
            value.put("id",items.get(at));
            value.put(nameField,items.get(at+1));
            return value;
        }

        /**
         * Runs extra queries for each row: one per one-to-many field and up to two per
         * many-to-many field. One-to-many rows are the target rows whose mappedBy column equals
         * the parent id, read with their target name field; the list is stored even when it is
         * empty.
         */
        private Map<String,List<Row>> fetchCollections(Object id) {
            Map<String,List<Row>> result = Maps.newHashMap();
            for(String name: collections) {
                MetaColumn column = meta.getColumn(name);
                if(column.isOneToMany()) {
                    var items = Query.of(column.getTargetTable())
                            .filter("`%s` = ?".formatted(column.getMappedBy()), id )
                            .select(column.getTargetName()).fetch();
                    if(items != null) {
                        result.put(name, items);
                    }
                } else if(column.isManyToMany()) {
                    // The link column whose ref equals this field's ref points at the target rows
                    // (master), and the other points back at the owner (child). Link rows for this
                    // id give the target ids, which are loaded with their name field; nothing is
                    // stored when there are no link rows.
                    var m2m = column.getM2m();
                    var master = m2m.getColumns().stream()
                            .filter(c -> c.getRef().equals(column.getRef()))
                            .findFirst().orElse(null);
                    var child = m2m.getColumns().stream()
                            .filter(c -> !c.getRef().equals(column.getRef()))
                            .findFirst().orElse(null);
                    if(master != null && child != null) {
                        var targetTable = master.getTargetTable();
                        var items =  Query.of(m2m.getName())
                                .filter("`%s` = ?".formatted(child.getName()), id )
                                .fetch();
                        if(items != null && !items.isEmpty())  {
                            List<Long> ids = items.stream()
                                    .map(row -> row.getLong(master.getName())).toList();
                            // IN (:ids) expands to one marker per id through
                            // replaceNamedParameters.
                            var all = Query.of(targetTable)
                                    .filter("self.id IN (:ids)").bind("ids", ids)
                                    .select(targetTable.getNameField()).fetch();
                            result.put(name, all);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Blank names give null; any other name is looked up as a column of the outer table.
         */
        private MetaColumn getColumn(String field) {
            if (field == null || field.trim().isEmpty()) return null;
            // maybe enclosed in backquotes
            if (field.startsWith("`") && field.endsWith("`")) {
                field = field.substring(1, field.length() - 1);
            }

            return meta.getColumn(field);
        }

        /**
         * Returns the built SQL with its named markers still in place.
         */
        @Override
        public String toString() {
            return query;
        }
    }




    /**
     * Turns field paths into join aliases and records the joins they need. joins maps each ON key,
     * the parent alias plus column, to the alias of the joined table, and joinTables maps the same
     * key to that table's name; both keep insertion order, so a parent join is listed before joins
     * that start from its alias. A path seen again reuses its entries, so each join appears once
     * however many filters, orders or selects use it. Once hasCollection is set, fixSelect adds
     * DISTINCT.
     */
    protected static class JoinHelper {
        /**
         * Matches the statement head, with an optional "COUNT(", so that DISTINCT can go right
         * after it.
         */
        private static final Pattern selectPattern = Pattern.compile("^SELECT\\s+(COUNT\\s*\\()?", Pattern.CASE_INSENSITIVE);
        /**
         * Finds each self.path in a filter; group 1 is the path after "self.".
         */
        private static final Pattern pathPattern  = Pattern.compile("self\\."+ NAME_PATTERN);
        private MetaTable meta;
        private Map<String, String> joinTables;
        private Map<String, String> joins;
        /**
         * Raw join text, each entry emitted as "LEFT JOIN <text>" after the id joins.
         */
        private Set<String> translationJoins;
        private Set<String> fetches;
        private boolean hasCollection;


        public JoinHelper(MetaTable meta) {
            this.joinTables = new LinkedHashMap<>();
            this.joins = new LinkedHashMap<>();
            this.translationJoins = new HashSet<>();
            this.fetches = new HashSet<>();
            this.meta = meta;
        }

        /**
         * Copies the filter and replaces each self.path match with the alias joinName gives, such
         * as "self.customer.name" with "_customer.name". A path that joinName maps to null, a
         * one-step collection, stays as written, and text between and after matches is kept
         * unchanged.
         */
        public String parse(String filter) {
            StringBuilder result = new StringBuilder();
            Matcher matcher =  pathPattern.matcher(filter);
            int last = 0;
            while(matcher.find()) {
                MatchResult matchResult = matcher.toMatchResult();
                String alias = joinName(matchResult.group(1));
                if(alias == null) alias = "self." + matchResult.group(1);
                result.append(filter, last, matchResult.start()).append(alias);
                last = matchResult.end();
            }
            if(last < filter.length()) {
                result.append(filter.substring(last));
            }
            return result.toString();
        }


        /**
         * Resolves a path to the SQL name to use and registers the joins it needs. Each step
         * before the last joins the referenced table under an alias built from the path:
         * "customer.country.name" gives "_customer_country.name", with joins on self.customer and
         * _customer.country. A one-step reference returns its own column "self.customer", still
         * joined as _customer; a plain field gives "self.name"; a one-step collection gives null.
         */
        private String joinName(String name) {
            var path = name.split("\\.");
            String prefix = null;
            String variable = name;
            String joinOn;
            MetaTable joinMeta;
            if(path.length > 1) {
                variable = path[path.length - 1];
                joinOn = null;
                joinMeta = meta;
                for(int i = 0; i < path.length - 1; i++) {
                    var item = path[i];
                    var column = joinMeta.getColumn(item);
                    if(prefix == null) {
                        joinOn = "self." + item;
                        prefix = "_" + item;
                    } else {
                        joinOn = prefix + "." + item;
                        prefix = prefix + "_" + item;
                    }
                    if(!joins.containsKey(joinOn)) {
                        joins.put(joinOn, prefix);
                    }
                    // Crossing a collection sets hasCollection, so selects built afterwards get
                    // DISTINCT.
                    if(column.getRef() != null) {
                        joinMeta = TableStore.getModel(column.getRef());
                        if(column.isCollection()) hasCollection = true;
                    }
                    if(!joinTables.containsKey(joinOn)) {
                        joinTables.put(joinOn, joinMeta.getName());
                    }
                    // The last segment is checked against the table reached by the steps before
                    // it.
                    if(i == path.length - 2) {
                        column = joinMeta.getColumn(variable);
                        if (column == null) {
                            throw new IllegalArgumentException(String.format("No such field '%s' in object '%s'", variable, joinMeta.getName()));
                        }
                        // When the last segment is a reference, it is joined too and the method
                        // returns the reference column, as the one-step branch does.
                        if (column.isReference()) {
                            joinOn = prefix + "." + variable;
                            prefix = prefix + "_" + variable;
                            joins.put(joinOn, prefix);
                            joinTables.putIfAbsent(joinOn, TableStore.getModel(column.getRef()).getName());
                            return joinOn;
                        }
                    }
                }
            } else {
                var column = meta.getColumn(name);
                if (column == null) {
                    throw new IllegalArgumentException(String.format("No such field '%s' in object '%s'", variable, meta.getName()));
                }
                if(column.isCollection()) {
                    return null;
                }
                // The entry's value "self.name" is turned by toString into the alias "_name", the
                // same alias a longer path through this field uses.
                if(StrUtil.notBlank(column.getRef())) {
                    prefix = "self." + name;
                    joinOn = "self." + name;
                    joins.put(joinOn, prefix);
                    if(!joinTables.containsKey(joinOn)) {
                        joinMeta = TableStore.getModel(column.getRef());
                        joinTables.put(joinOn, joinMeta.getName());
                    }
                    return prefix;
                }
            }

            // No step was taken, so the field belongs to the main table.
            if(prefix == null) {
                prefix = "self";
            }

            return prefix + "." + variable;
        }


        /**
         * Once hasCollection is set, "DISTINCT " goes right after the matched head: "SELECT self.*
         * FROM" becomes "SELECT DISTINCT self.* FROM".
         */
        public String fixSelect(String query) {
            return hasCollection ? selectPattern.matcher(query).replaceFirst("$0DISTINCT ") : query;
        }

        /**
         * Renders each registered join as "LEFT JOIN table alias ON key = alias.id"; the key
         * "self.customer" for table customers gives "LEFT JOIN customers _customer ON
         * self.customer = _customer.id". Returns "" with no joins, otherwise the clauses after a
         * leading space.
         */
        @Override
        public String toString() {
            List<String> joinItems = new ArrayList<>();
            for (Map.Entry<String, String> entry : joins.entrySet()) {
                // Replacing "self." gives one-step entries the same "_" alias form as longer
                // paths.
                String alias = entry.getValue().replace("self.", "_");
                joinItems.add(String.format("LEFT JOIN %s %s ON %s = %s.%s",
                        joinTables.get(entry.getKey()),
                        alias,
                        entry.getKey(),
                        alias,
                        "id"));
            }
            for (String join : translationJoins) {
                joinItems.add(String.format("LEFT JOIN %s", join));
            }
            return joinItems.isEmpty() ? "" : " " + String.join(" ", joinItems);

        }

    }
}
