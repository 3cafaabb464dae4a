/*
 * Checks a new password against its confirmation, taken from an action request's context, and sets
 * the first failing check as the response error. validation runs only when both fields are present
 * and, if every check passes, puts the password into transientPassword. changePassword repeats the
 * same four checks, then hashes the password with a fresh salt and writes it to the auth_user row
 * whose id comes from the context.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.ActionResponse;
import cn.dralevia.core.rpc.Context;
import cn.dralevia.core.util.PasswordUtil;
import cn.dralevia.core.util.StrUtil;

import java.util.Date;

public class AuthUserController {

    public void validation(ActionRequest request, ActionResponse response) {
        Context context = request.getContext();
        Row values = context.asRow();
        // If either key is missing, the method returns with no error and no value, so the checks
        // are skipped rather than failed.
        if (values.containsKey("newPassword") && values.containsKey("chkPassword")) {
            String newPassword = values.getStr("newPassword");
            String chkPassword = values.getStr("chkPassword");
            // Checks run in a fixed order: blank password, blank confirmation, mismatch, then
            // pattern. Only the first failure is reported.
            if (StrUtil.isBlank(newPassword)) {
                response.setError("请输入新密码");
                return;
            }
            if (StrUtil.isBlank(chkPassword)) {
                response.setError("请输入确认");
                return;
            }
            if (!newPassword.equals(chkPassword)) {
                response.setError("新密码和确认密码不一致");
                return;
            }

            if (!PasswordUtil.matchPasswordPattern(newPassword)) {
                response.setError(PasswordUtil.PASSWORD_ERROR_MESSAGE);
                return;
            }

            // This value is set only after all four checks pass.
            response.setValue("transientPassword", newPassword);

        }

    }

    public void changePassword(ActionRequest request, ActionResponse response) {
        Context context = request.getContext();
        Row values = context.asRow();
        String newPassword = values.getStr("newPassword");
        String chkPassword = values.getStr("chkPassword");
        if (StrUtil.isBlank(newPassword)) {
            response.setError("请输入新密码");
            return;
        }
        if (StrUtil.isBlank(chkPassword)) {
            response.setError("请输入确认");
            return;
        }
        if (!newPassword.equals(chkPassword)) {
            response.setError("新密码和确认密码不一致");
            return;
        }
        if (!PasswordUtil.matchPasswordPattern(newPassword)) {
            response.setError(PasswordUtil.PASSWORD_ERROR_MESSAGE);
            return;
        }

        // The row to update is taken from the context's id, not from the logged-in session.
        Long id = values.getId();
        // A new salt on every change means that reusing a password still stores a different hash.
        String salt = PasswordUtil.generateSalt();

        String password = PasswordUtil.hashPassword(newPassword, salt);

        // Salt, hash and change time are written in one update keyed by id.
        Query.of("auth_user").updateById(Row.create().set("id", id)
                .set("password_salt", salt).set("password", password)
                .set("password_updated_at", new Date()));

        response.setInfo("修改密码成功");
    }

}
