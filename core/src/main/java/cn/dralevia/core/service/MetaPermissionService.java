/*
 * Finds the field rule that applies to a user for an object. Permission ids are gathered from the
 * user's direct grants, the roles the user holds and the user's group, then narrowed to active
 * permissions on the object; the first of these that has a rule for the field supplies it.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;

import java.util.List;

public class MetaPermissionService {

    public Row find(RuntimeUser user, String object, String field) {
        if (user == null) {
            return null;
        }
        List<Long> ids = Query.of("auth_user_meta_permissions")
                .filter("users = ?", user.getId())
                .fetch("meta_permissions", Long.class);
        List<Long> roleIdList = Query.of("auth_user_roles")
                .filter("users = ?", user.getId())
                .fetch("roles", Long.class);
        if (roleIdList != null && !roleIdList.isEmpty()) {
            // Role grants are looked up only when the user has roles; ids may repeat across the
            // three sources, which the in clause tolerates.
            ids.addAll(
                    Query.of("auth_role_meta_permissions")
                            .filter("self.roles in (:ids)")
                            .bind("ids", roleIdList)
                            .fetch("meta_permissions", Long.class)
            );
        }
        if (user.getGroup() != null) {
            ids.addAll(
                    Query.of("auth_group_meta_permissions")
                            .filter("self.groups = ?", user.getGroup())
                            .fetch("meta_permissions", Long.class)
            );
        }
        List<Row> permissions = Query.of("meta_permission")
                .filter("self.object = :object and self.active = true and self.id in (:ids)")
                .bind("object", object)
                .bind("ids", ids)
                .fetch();

        // Permissions are tried in the order the query returns them, so when several have a rule
        // for the field, the result depends on that order.
        for (Row row : permissions) {
            Row rule = Query.of("meta_permission_rule")
                    .filter("metaPermission = ? and field = ?", row.getId(), field)
                    .fetchOne();
            if (rule != null) {
                return rule;
            }
        }

        return null;
    }

    public Row findRule(RuntimeUser user, String object, String field) {
        return find(user, object, field);
    }
}
