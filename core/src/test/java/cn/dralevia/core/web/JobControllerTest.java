/*
 * Checks the JobController reload action. After a reload, an active meta_schedule row becomes a
 * Quartz job that runs and flags a user whose password is a year old for a forced change. After
 * the row is set inactive, a reload removes its job while the shipped force_password_change job
 * stays. Rows are deleted and the scheduler reloaded in finally.
 */
package cn.dralevia.core.web;

import static org.assertj.core.api.Assertions.assertThat;

import cn.dralevia.core.ApiTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.Resource;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;

class JobControllerTest extends ApiTestBase {

    @Resource
    private Scheduler scheduler;

    @Test
    void reloadRunsActiveRowsAndDropsInactiveOnes() throws Exception {
        String name = "t3a_job_" + System.nanoTime();
        JobKey key = JobKey.jobKey(name, "meta_schedule");
        // The cron fires every second, so the job runs soon after the reload.
        jdbc.update("INSERT INTO meta_schedule (name, title, job_class, cron, active) VALUES (?, ?, ?, '* * * * * ?', true)",
                name, name, "cn.dralevia.core.job.ForcePasswordChangeJob");
        // A password last changed a year ago with the flag off gives the job a user to flag.
        jdbc.update("INSERT INTO auth_user (code, name, password_updated_at, force_password_change, blocked)"
                + " VALUES (?, ?, NOW() - INTERVAL 1 YEAR, false, false)", name, name);
        Client admin = admin();
        try {
            assertThat(reload(admin).path("data").path("notify").asText()).isNotBlank();
            assertThat(scheduler.checkExists(key)).isTrue();
            // Waits up to five seconds, polling every 100 ms, for the job to record its run in
            // execute_at.
            long end = System.currentTimeMillis() + 5000;
            while (executeAt(name) == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertThat(executeAt(name)).isNotNull();
            // The job has set the forced change flag on the old user.
            assertThat(jdbc.queryForObject("SELECT force_password_change FROM auth_user WHERE code = ?", Boolean.class, name)).isTrue();

            jdbc.update("UPDATE meta_schedule SET active = false WHERE name = ?", name);
            reload(admin);
            assertThat(scheduler.checkExists(key)).isFalse();
            assertThat(scheduler.checkExists(JobKey.jobKey("force_password_change", "meta_schedule"))).isTrue();
        } finally {
            jdbc.update("DELETE FROM meta_schedule WHERE name = ?", name);
            jdbc.update("DELETE FROM auth_user WHERE code = ?", name);
            reload(admin);
        }
    }

    private JsonNode reload(Client client) throws Exception {
        // The action string names the controller class and method separated by a colon; every
        // reload is checked for code 200.
        JsonNode answer = client.post("/api/meta/action", Map.of("action", "cn.dralevia.core.web.JobController:reload"));
        assertThat(answer.path("code").asInt()).as(answer.toString()).isEqualTo(200);
        return answer;
    }

    private Object executeAt(String name) {
        // Read as a plain object so that null, before the first run, can be told apart.
        return jdbc.queryForObject("SELECT execute_at FROM meta_schedule WHERE name = ?", Object.class, name);
    }
}
