package cn.dralevia.core.service;

import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.data.Row;
import cn.dralevia.core.listener.QuartzJobListener;

import jakarta.annotation.Resource;

import java.util.ArrayList;

import lombok.extern.slf4j.Slf4j;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Runs the active rows of meta_schedule with Quartz. Each row becomes a job and a cron trigger
 * named after the row's name, in one group of their own.
 */
@Slf4j
public class JobService {

    private static final String GROUP = "meta_schedule";

    @Resource
    private Scheduler scheduler;

    @Resource
    private MetaScheduleService scheduleService;

    public boolean isEnabled() {
        return Boolean.parseBoolean(AppSettings.get().get("job.enabled", "true"));
    }

    /**
     * Replaces the jobs of meta_schedule in the scheduler with its active rows, so it also serves to
     * reload them. A row whose class or cron is wrong is logged and skipped.
     */
    public void start() {
        try {
            scheduler.getListenerManager().addJobListener(new QuartzJobListener());
            scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(GroupMatcher.jobGroupEquals(GROUP))));
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
        for (Row row : scheduleService.findList("active = true")) {
            String name = row.getStr("name");
            try {
                Class<? extends Job> jobClass = Class.forName(row.getStr("job_class")).asSubclass(Job.class);
                JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name, GROUP).build();
                Trigger trigger = TriggerBuilder.newTrigger().withIdentity(name, GROUP)
                        .withSchedule(CronScheduleBuilder.cronSchedule(row.getStr("cron"))).build();
                scheduler.scheduleJob(job, trigger);
                log.info("定时任务 {} 已加载: {}", name, row.getStr("cron"));
            } catch (Exception e) {
                log.error("定时任务 {} 加载失败", name, e);
            }
        }
    }
}
