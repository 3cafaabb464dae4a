package cn.dralevia.core.db.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * A one-column result row gives its value; a row of several columns gives a Row.
 */
public class ObjectRowMapper implements RowMapper<Object> {

    private final ColumnRowMapper columnRowMapper = new ColumnRowMapper();

    @Override
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        if (rs.getMetaData().getColumnCount() == 1) {
            return JdbcUtils.getResultSetValue(rs, 1);
        }
        return columnRowMapper.mapRow(rs, rowNum);
    }
}
