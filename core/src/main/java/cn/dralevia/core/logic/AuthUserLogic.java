/*
 * On both save and update, hashes a non-blank transientPassword from the client's record. It
 * writes the hash, a freshly generated salt and the change time into the row stored for the auth
 * user table.
 */
package cn.dralevia.core.logic;

import cn.dralevia.core.config.DraleviaConstant;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.util.PasswordUtil;

import java.util.Date;

/**
 * The transientPassword put on the record by AuthUserController.validation is stored salted.
 */
public class AuthUserLogic implements TableLogic {

    @Override
    public String getTableName() {
        return DraleviaConstant.TABLE_AUTH_USER;
    }

    @Override
    public void beforeSave(Row body, Row row) {
        setPassword(body, row);
    }

    @Override
    public void beforeUpdate(Row body, Row row) {
        setPassword(body, row);
    }

    private void setPassword(Row body, Row row) {
        // A blank or absent transientPassword leaves the password columns untouched, so editing
        // other fields keeps the stored password.
        if (body.isBlank("transientPassword")) {
            return;
        }
        // The salt stored beside the hash must be the same one used to compute it, so both come
        // from this single value.
        String salt = PasswordUtil.generateSalt();
        row.set("password", PasswordUtil.hashPassword(body.getStr("transientPassword"), salt))
                .set("password_salt", salt)
                .set("password_updated_at", new Date());
    }
}
