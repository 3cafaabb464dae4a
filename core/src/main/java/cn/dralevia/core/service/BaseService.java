/*
 * Gives a service default lookups by id, full listing and filtered listing, each built as a Query
 * on the table named by getTableName.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;

import java.util.List;

public interface BaseService {

    String getTableName();

    default Row findOne(Long id) {
        return Query.of(getTableName()).findById(id);
    }

    default List<Row> findList() {
        return Query.of(getTableName()).fetch();
    }

    default List<Row> findList(String filter, Object... params) {
        return Query.of(getTableName()).filter(filter, params).fetch();
    }
}
