/*
 * Turns the current row into a list of its column values, keeping no names, which suits results
 * read by position.
 */
package cn.dralevia.core.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * One result row as its values by position, in select order.
 */
public class ListRowMapper implements RowMapper<List<Object>> {

    @Override
    public List<Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
        int count = rs.getMetaData().getColumnCount();
        // The list is sized to the column count; index 0 holds column 1, because JDBC column
        // indexes start at 1.
        List<Object> values = new ArrayList<>(count);
        for (int i = 1; i <= count; i++) {
            values.add(JdbcUtils.getResultSetValue(rs, i));
        }
        return values;
    }
}
