/*
 * Quartz job listener that logs each job's lifecycle events. After every execution it stamps
 * meta_schedule.execute_at with the current time, on the row whose name equals the job key's name.
 */
package cn.dralevia.core.listener;

import cn.dralevia.core.db.Query;

import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

/**
* job 任务调度监听器
*/
@Slf4j
public class QuartzJobListener implements JobListener {
    @Override
    public String getName() {
        // Quartz identifies listeners by this name, so it must stay unique among registered
        // listeners.
        return "GlobalJobListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context) {
        log.info("即将执行 {}", context.getJobDetail().getKey());
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context) {
        log.info("任务被否决 {}", context.getJobDetail().getKey());
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
        log.info("任务执行完成 {}", context.getJobDetail().getKey().getName());
        //修改执行时间  context.getJobDetail().getJobDataMap() 里面也会有定时任务参数
        Query.of("meta_schedule").execute("UPDATE meta_schedule SET execute_at = ? where name = ?",LocalDateTime.now(),context.getJobDetail().getKey().getName());
    }
}
