/*
 * Resolves which permissions a user holds on one model for one access type. resolve gathers
 * permission ids from the user's direct grants, from the user's roles and from the user's group,
 * and loads those permission rows. It then converts each row to a Permission. filterPermissions
 * keeps those whose object names the model exactly or its package wildcard and that grant the
 * requested access. hasAccess is public and AuthSecurity also calls it.
 */
package cn.dralevia.core.auth;

import cn.dralevia.core.auth.AuthSecurity.AccessType;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class AuthResolver {

    /**
     * The result is insertion-ordered, with exact matches first and package-wildcard matches after
     * them; null or empty input gives an empty set.
     */
    private Set<Permission> filterPermissions(final Set<Permission> permissions, final String object, final AccessType type) {

        Set<Permission> all = Sets.newLinkedHashSet();

        if(permissions == null || permissions.isEmpty()) {
            return all;
        }

        for(Permission permission : permissions) {
            if(Objects.equal(object, permission.getObject()) && hasAccess(permission, type)) {
                all.add(permission);
            }
        }

        // A dotted name also accepts its package wildcard: object sale.Order yields pkg sale.*, so
        // a permission on sale.* matches too.
        if(object.contains("."))  {
            String pkg = object.substring(0, object.lastIndexOf('.')) + ".*";
            for(Permission permission : permissions) {
                if(Objects.equal(pkg, permission.getObject()) && hasAccess(permission, type)) {
                    all.add(permission);
                }
            }
        }

        return all;
    }


    @SuppressWarnings("unchecked")
    public Set<Permission> resolve(RuntimeUser user, String model, AccessType type) {

        List<Long> permissionIdList = Query.of("auth_user_permissions")
            .filter("users = ?", user.getId())
            .fetch("permissions", Long.class);

        List<Long> roleIdList = Query.of("auth_user_roles")
            .filter("users = ?", user.getId())
            .fetch("roles", Long.class);


        // Role grants are appended to the direct-grant id list, so ids may repeat; the later in
        // (:ids) lookup still returns each row once.
        if(roleIdList != null && !roleIdList.isEmpty()) {
            permissionIdList.addAll(Query.of("auth_role_permissions")
                .filter("self.roles in (:ids)")
                .bind("ids", roleIdList)
                .fetch("permissions", Long.class)
            );
        }

        if(user.getGroup() != null) {
            permissionIdList.addAll(Query.of("auth_group_permissions")
                .filter("self.groups = ?", user.getGroup())
                .fetch("permissions", Long.class)
            );
        }

        List<Row> all = Query.of("auth_permission")
            .filter("self.id in (:ids)")
            .bind("ids",  permissionIdList)
            .fetch();

        // Permission uses identity equality, so this set keeps every loaded row as its own entry.
        Set<Permission> permissionList = all.stream().map(this::toPermission)
            .collect(Collectors.toSet());

        return filterPermissions(permissionList, model, type);
    }

    private Permission toPermission(Row row) {
        Permission perm = new Permission();
        perm.setName(row.getStr("name"));
        perm.setObject(row.getStr("object"));
        perm.setCanRead(row.getBool("canRead"));
        perm.setCanCreate(row.getBool("canCreate"));
        perm.setCanWrite(row.getBool("canWrite"));
        perm.setCanRemove(row.getBool("canRemove"));
        perm.setCanExport(row.getBool("canExport"));
        perm.setCondition(row.getStr("condition"));
        perm.setConditionParams(row.getStr("conditionParams"));
        return perm;
    }


    /**
     * A null type means any access. A null flag counts as no access, because Boolean.TRUE.equals
     * returns false for it.
     */
    public boolean hasAccess(Permission permission, AccessType type) {
        if (type == null)
            return true;

        switch (type) {
            case READ:
                return Boolean.TRUE.equals(permission.getCanRead());
            case WRITE:
                return Boolean.TRUE.equals(permission.getCanWrite());
            case CREATE:
                return Boolean.TRUE.equals(permission.getCanCreate());
            case REMOVE:
                return Boolean.TRUE.equals(permission.getCanRemove());
            case EXPORT:
                return Boolean.TRUE.equals(permission.getCanExport());
            default:
                break;
        }

        return false;
    }
}
