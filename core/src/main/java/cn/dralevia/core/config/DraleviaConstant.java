/*
 * Names of the database tables the framework uses for metadata, auditing and authorization, kept
 * as constants so callers share one spelling.
 */
package cn.dralevia.core.config;

public class DraleviaConstant {

    public static final String TABLE_META_VIEW = "meta_view";

    public static final String TABLE_META_ACTION = "meta_action";

    public static final String TABLE_META_MENU = "meta_menu";

    public static final String TABLE_META_FILE = "meta_file";

    public static final String TABLE_META_SEQUENCE = "meta_sequence";

    public static final String TABLE_META_SELECT = "meta_select";

    public static final String TABLE_META_SELECT_ITEM = "meta_select_item";

    public static final String TABLE_META_API = "meta_api";

    public static final String TABLE_META_SCHEDULE = "meta_schedule";

    /**
     * The meta_* permission tables are separate from the auth_* ones that AuthResolver reads.
     */
    public static final String TABLE_META_PERMISSION = "meta_permission";

    public static final String TABLE_META_PERMISSION_RULE = "meta_permission_rule";

    public static final String TABLE_META_CHECK_HEALTH = "meta_check_health";

    public static final String TABLE_AUDIT_LOG_WEB = "audit_log_web";

    public static final String TABLE_AUDIT_LOG_SQL = "audit_log_sql";

    public static final String TABLE_AUDIT_WAF_IP_RULE = "audit_waf_ip_rule";

    public static final String TABLE_AUDIT_WAF_LIMIT = "audit_waf_limit";

    public static final String TABLE_AUTH_USER = "auth_user";

    public static final String TABLE_AUTH_USER_MENUS = "auth_user_menus";

    /**
     * The constant name is singular, but the table is auth_user_roles, the same literal that
     * AuthResolver queries.
     */
    public static final String TABLE_AUTH_USER_ROLE = "auth_user_roles";


    public static final String TABLE_AUTH_ROLE_MENUS = "auth_role_menus";

    public static final String TABLE_AUTH_GROUP_MENUS = "auth_group_menus";

    /**
     * AuthResolver writes these permission table names as literals, so renaming a table here
     * requires changing those queries too.
     */
    public static final String TABLE_AUTH_USER_PERMISSIONS = "auth_user_permissions";

    public static final String TABLE_AUTH_ROLE_PERMISSIONS = "auth_role_permissions";

    public static final String TABLE_AUTH_GROUP_PERMISSIONS = "auth_group_permissions";

    /**
     * AuthResolver turns rows of this table into Permission objects, reading the columns name,
     * object, canRead, canCreate, canWrite, canRemove, canExport, condition and conditionParams.
     */
    public static final String TABLE_AUTH_PERMISSION = "auth_permission";

    public static final String TABLE_AUTH_USER_META_PERMISSIONS = "auth_user_meta_permissions";

    public static final String TABLE_AUTH_ROLE_META_PERMISSIONS = "auth_role_meta_permissions";

    public static final String TABLE_AUTH_GROUP_META_PERMISSIONS = "auth_group_meta_permissions";
}
