/*
 * Holds one permission row: the object it covers, one flag per access type, and an optional
 * condition with its parameters.
 */
package cn.dralevia.core.auth;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Permission {

    private String name;

    private String object;

    private Boolean canRead;

    private Boolean canWrite;

    private Boolean canCreate;

    private Boolean canRemove;

    private Boolean canExport;

    private String condition;

    private String conditionParams;


    /**
     * Identity-based, so equal field values never make two instances equal in a Set.
     */
    @Override
    public int hashCode() {
       return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

}
