/*
 * Quartz job that marks users for a forced password change on their next login when their password
 * is older than regular.change.password.months (default 3). Only flags that are still false are
 * flipped.
 */
package cn.dralevia.core.job;

import cn.dralevia.core.db.Query;
import cn.dralevia.core.service.MetaConfigService;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
* 强制更新密码
*/
@Slf4j
public class ForcePasswordChangeJob implements Job {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("执行强制用户密码更新 job");
        int months = MetaConfigService.getInt("regular.change.password.months",3);
        // 重置下次登录修改密码
        Query.of("auth_user").execute("UPDATE auth_user SET force_password_change = true WHERE force_password_change = false and password_updated_at <= ?",LocalDateTime.now().plusDays(-(months * 30L)));
    }
}
