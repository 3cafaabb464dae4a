/*
 * Turns the current ResultSet row into a Row with one entry per column, which suits results read
 * by name.
 */
package cn.dralevia.core.db.mapper;

import cn.dralevia.core.data.Row;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * One result row as a Row keyed by column label, in select order.
 */
public class ColumnRowMapper implements RowMapper<Row> {

    @Override
    public Row mapRow(ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        Row row = Row.create();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            // lookupColumnName prefers the column label, so SELECT code AS c gives key c. If two
            // columns share a label, the later value replaces the earlier one. JdbcUtils chooses
            // the Java type per column.
            row.put(JdbcUtils.lookupColumnName(metaData, i), JdbcUtils.getResultSetValue(rs, i));
        }
        return row;
    }
}
