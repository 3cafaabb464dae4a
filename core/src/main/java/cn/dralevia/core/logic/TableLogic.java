package cn.dralevia.core.logic;

import cn.dralevia.core.data.Row;

import java.util.List;

/**
 * Hooks that ResourceService runs around the CRUD of one table; body is the record the client
 * sent, row the values written to the table. Every hook does nothing unless overridden.
 */
public interface TableLogic {

    String getTableName();

    default void beforeSave(Row body, Row row) {
    }

    default void afterSave(Row body, Row row) {
    }

    default void beforeUpdate(Row body, Row row) {
    }

    default void afterUpdate(Row body, Row row) {
    }

    default void beforeDelete(List<Long> ids) {
    }

    default void afterDelete(List<Long> ids) {
    }

    default void afterFetch(List<Row> rows) {
    }

    default void afterFetchOne(Row row) {
    }
}
