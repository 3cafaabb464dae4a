/*
 * Serves the signed-in user's own runtime data under /api/runtime: a profile summary, password
 * change, an empty message inbox and the menu tree. Each handler reads the current user from
 * RuntimeUser.getUser() and queries tables through Query. The profile flag and the password
 * endpoint are linked: a successful change writes force_password_change as false, so the next
 * profile call reports false.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.RuntimeUser;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.exception.UnauthorizedException;
import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.meta.schema.actions.ActionView;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaActionService;
import cn.dralevia.core.util.PasswordUtil;
import cn.dralevia.core.util.StrUtil;
import cn.dralevia.core.util.TreeUtil;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/runtime")
public class RuntimeController {
    
    @Resource
    private MetaActionService actionService;
    
    @GetMapping("profile")
    public Response profile() {

        // Anonymous callers get an empty success rather than an error, unlike change_password,
        // which throws UnauthorizedException.
        RuntimeUser user = RuntimeUser.getUser();
        if (user == null) {
            return Response.succeed();
        }
        Row result = Row.create();
        Row row = Query.of("auth_user").findById(user.getId());

        // The flag is true only when the column holds a non-blank value that reads as true; a
        // blank column yields false without being passed to getBool.
        result.set("force_password_change", row.notBlank("force_password_change") && row.getBool("force_password_change"));

        result.set("userId", user.getId());
        result.set("nickname", user.getName());
        return Response.succeed(result);
    }

    @PostMapping("change_password")
    public Response changePassword(@RequestBody Row body) {

        String oldPassword = body.getStr("oldPassword");
        String newPassword = body.getStr("newPassword");
        String chkPassword = body.getStr("chkPassword");

        // Checks run in order and stop at the first failure: blank fields, new and confirm not
        // matching, reuse of the old password, then the pattern rule; none of them touches the
        // database.
        if (StrUtil.isBlank(oldPassword)) {
            return Response.failure("请输入旧密码");
        }
        if (StrUtil.isBlank(newPassword)) {
            return Response.failure("请输入新密码");
        }
        if (StrUtil.isBlank(chkPassword)) {
            return Response.failure("请输入确认密码");
        }
        if (!newPassword.equals(chkPassword)) {
            return Response.failure("新密码和确认密码不一致");
        }
        // Reusing the old password is rejected only when the settings report production.
        if (AppSettings.get().isProd() && oldPassword.equals(newPassword)) {
            return Response.failure("新密码不允许和旧密码相同");
        }
        if (!PasswordUtil.matchPasswordPattern(newPassword)) {
            return Response.failure(PasswordUtil.PASSWORD_ERROR_MESSAGE);
        }

        RuntimeUser user = RuntimeUser.getUser();
        if (user == null) {
            throw new UnauthorizedException();
        }

        // 校验旧密码
        Row current = Query.of("auth_user").findById(user.getId());
        String oldSalt = current.getStr("password_salt");
        // A blank stored salt is treated the same as a wrong old password, so the hash comparison
        // only runs when a salt is present.
        if (StrUtil.isBlank(oldSalt)
                || !PasswordUtil.hashPassword(oldPassword, oldSalt).equals(current.getStr("password"))) {
            return Response.failure("旧密码不正确");
        }

        // 修改密码
        String salt = PasswordUtil.generateSalt();
        String password = PasswordUtil.hashPassword(newPassword, salt);
        Query.of("auth_user").updateById(
            Row.create().set("id", user.getId())
                .set("password", password)
                .set("password_salt", salt)
                .set("password_updated_at", new Date())
                .set("force_password_change", false)
        );

        return new Response();
    }

    @GetMapping("message/all")
    public Response getAllMessage() {
        Row row = Row.create();
        row.put("letter", new ArrayList<>());
        row.put("notice", new ArrayList<>());
        row.put("todo", new ArrayList<>());
        return Response.succeed(row);
    }

    @GetMapping("menu/all")
    public Response getAllMenu() {
        RuntimeUser user = RuntimeUser.getUser();
        if (user == null) {
            return Response.succeed();
        }

        List<Row> rowList = null;

        // Super users see every meta_menu row; others see the union of menus assigned directly,
        // through any of their roles and through their group, with sort_no order kept in both
        // branches.
        if (user.isSuperUser()) {
            rowList = Query.of("meta_menu").order("sort_no")
                    .select("id", "parent", "label", "title", "action", "icon", "hidden")
                    .fetch(false);
        } else {

            List<Long> idList = Query.of("auth_user_menus").filter("users = ?", user.getId())
                    .fetch("menus", Long.class);

            List<Long> roleIdList = Query.of("auth_user_roles").filter("users = ?", user.getId())
                    .fetch("roles", Long.class);

            // The role query is skipped when the user has no roles; a menu id reached through
            // several paths still yields one row, because the final query selects menus by id
            // membership.
            if (!roleIdList.isEmpty()) {
                idList.addAll(Query.of("auth_role_menus").filter("self.roles in (:ids)")
                        .bind("ids", roleIdList)
                        .fetch("menus", Long.class));
            }
            if (user.getGroup() != null) {
                idList.addAll(Query.of("auth_group_menus").filter("self.groups = ?", user.getGroup())
                        .fetch("menus", Long.class));
            }

            rowList = Query.of("meta_menu").order("sort_no")
                    .filter("self.id in (:ids)")
                    .bind("ids", idList)
                    .select("id", "parent", "label", "title", "action", "icon", "hidden")
                    .fetch(false);
        }

        for (Row row : rowList) {

            // Menus bound to an action that resolves to an ActionView get a type copied from that
            // view's first view; other rows are left without one.
            if (StrUtil.notBlank(row.getStr("action"))) {
                Action action = actionService.findAction(row.getStr("action"));
                if (action instanceof ActionView view) {
                    row.set("type", view.getViews().get(0).getType());
                }
            }
        }

        // The flat rows are turned into a tree by TreeUtil.build using the id and parent columns.
        return Response.succeed(TreeUtil.build("id", "parent", "title", rowList));
    }
}
