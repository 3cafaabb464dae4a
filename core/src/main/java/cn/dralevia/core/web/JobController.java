/*
 * Lets a user reload the scheduled jobs on request.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.ActionResponse;
import cn.dralevia.core.service.JobService;

import jakarta.annotation.Resource;

public class JobController {

    @Resource
    private JobService jobService;

    /**
     * Re-reads meta_schedule into the running scheduler.
     */
    public void reload(ActionRequest request, ActionResponse response) {
        // When scheduling is off, an error is answered and start is never called.
        if (!jobService.isEnabled()) {
            response.setError("定时任务未启用");
            return;
        }
        jobService.start();
        response.setNotify("重新加载定时任务成功");
    }
}
