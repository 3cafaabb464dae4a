/*
 * Decides whether the current user may perform an access type on a model, optionally for specific
 * record ids. check calls isPermitted and throws UnauthorizedException when it returns false.
 * isPermitted asks AuthResolver for the matching permissions and decides from them.
 */
package cn.dralevia.core.auth;

import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.filter.Filter;
import cn.dralevia.core.exception.AuthSecurityException;
import cn.dralevia.core.exception.UnauthorizedException;
import cn.dralevia.core.meta.table.TableStore;

import java.util.Set;

public class AuthSecurity {

    private final AuthResolver authResolver;


    public AuthSecurity(AuthResolver authResolver) {
        this.authResolver = authResolver;
    }

    public static enum AccessType {
        /**
         * Each type carries the message shown when that access is refused.
         */
        READ("您无权读取此资源"),
        WRITE("您无权修改此资源"),
        CREATE("您无权创建此资源"),
        REMOVE("您无权删除此资源"),
        EXPORT("您无权导出此资源");

        private String message;
        private AccessType(String message) {
            this.message = message;
        }
        public String getMessage() {
            return message;
        }
    }

    public static final AccessType CAN_READ = AccessType.READ;
    public static final AccessType CAN_WRITE = AccessType.WRITE;
    public static final AccessType CAN_CREATE = AccessType.CREATE;
    public static final AccessType CAN_REMOVE = AccessType.REMOVE;
    public static final AccessType CAN_EXPORT = AccessType.EXPORT;

    /**
     * Returns null when no user is logged in and for a super user, and isPermitted treats both
     * cases as allowed.
     */
    private RuntimeUser getUser() {
        RuntimeUser user = RuntimeUser.getUser();
        if(user == null || user.isSuperUser()) return null;
        return user;
    }


    public Filter getFilter(AccessType type, String model, Long... ids) {
        return null;
    }

    @SuppressWarnings("unchecked")
    public boolean isPermitted(AccessType type, String model, Long... ids) {

        final RuntimeUser user = getUser();

        if(user == null) {
            return true;
        }

        final Set<Permission> permissions = authResolver.resolve(user, model, type);
        // Having no matching permission means denial.
        if(permissions.isEmpty()) {
            return false;
        }

        // A permission without a condition grants access outright, whatever ids were passed.
        for(Permission permission : permissions) {
            if(permission.getCondition() == null && authResolver.hasAccess(permission, type)) {
                return true;
            }
        }

        // When only conditional permissions exist, a check without ids passes. With ids, the
        // filter must match every id, so 3 ids need a count of 3.
        if(ids == null || ids.length == 0) {
            return true;
        }

        Filter filter = getFilter(type, model, ids);

        if(filter == null) {
            return true;
        }

        return filter.build(TableStore.getModel(model)).count() == ids.length;
    }

    public void check(AccessType type, String model, Long... ids) {
        if(isPermitted(type, model, ids)) {
            return;
        }
        // The AuthSecurityException built from type, model and ids supplies the message and stays
        // attached as the cause.
        AuthSecurityException cause = new AuthSecurityException(type, model, ids);
        throw new UnauthorizedException(cause.getMessage(), cause);
    }

}
