/*
 * Loads an action definition stored as XML in the meta_action table: the row for the name is
 * fetched and unmarshalled, and its first action is returned.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.schema.ObjectViews;
import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.util.XmlUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MetaActionService {

    public Action findAction(String name) {
        // When several rows share the name, the one with the highest priority is taken.
        Row row = Query.of("meta_action")
                .filter("name = ?", name)
                .order("-priority")
                .fetchOne();
        if (row == null) {
            return null;
        }
        String xml = row.getStr("xml");
        try {
            ObjectViews all = XmlUtil.unmarshal(xml);
            if (all.getActions().isEmpty()) {
                return null;
            }
            return all.getActions().get(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

}
