/*
 * Entry point for metadata requests: action calls, view definitions, chart data and a full reload.
 * getAction gives the request to a new ActionHandler. getView finds a view by model, name and
 * type, then adds the field definitions and permissions of the view's model. getChart delegates to
 * MetaViewService, and restoreAll reloads through ModuleManager and logs how long it took.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.meta.ActionHandler;
import cn.dralevia.core.meta.schema.views.AbstractView;
import cn.dralevia.core.meta.table.TableStore;
import cn.dralevia.core.module.ModuleManager;
import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.ActionResponse;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaActionService;
import cn.dralevia.core.service.MetaViewService;
import cn.dralevia.core.util.StrUtil;

import jakarta.annotation.Resource;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@Slf4j
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/meta")
public class MetaController {

    @Resource
    private MetaViewService viewService;
    @Resource
    private MetaActionService actionService;
    @Resource
    private ModuleManager moduleManager;

    /**
     * 动作调用
     *
     * @param request 请求参数
     * @return 返回结果
     */
    @PostMapping("action")
    public Response getAction(@RequestBody ActionRequest request) {
        try {
            // A new handler is built for each request. Any exception becomes the same generic
            // failure, and its details appear only in the printed stack trace.
            ActionHandler handler = new ActionHandler(request);
            return handler.execute();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.failure("服务器执行失败，请联系管理员");
        }
    }

    /**
     * 获取视图
     *
     * @param request 请求参数
     * @return 返回结果
     */
    @PostMapping("view")
    public Response getView(@RequestBody Request request) {
        Row data = request.getData();
        String name = data.getStr("name");
        String type = data.getStr("type");

        AbstractView view = viewService.findView(request.getModel(), name, type);

        if (view == null) {
            return Response.failure("找不到视图信息");
        }

        // These names limit the field definitions returned to the ones the view uses.
        List<String> names = viewService.findNames(view);

        Row result = Row.create();
        result.put("view", view);
        // A view with a blank model returns only the view entry, with no fields or permissions.
        if (StrUtil.notBlank(view.getModel())) {
            result.put("fields", TableStore.findFields(view.getModel(), names));
            // 条目的权限数据
            result.put("perms", TableStore.getPermissions(view.getModel()));
        }

        return Response.succeed(result);
    }

    /**
     * 加载图表
     *
     * @param request 请求参数
     * @return 返回结果
     */
    @PostMapping("chart")
    public Response getChart(@RequestBody Request request) {
        Row data = request.getData();
        String name = data.getStr("name");

        return viewService.findChartView(name, request);
    }

    /**
     * This method has no request mapping. It has the same (ActionRequest, ActionResponse) shape as
     * the other action-style methods here.
     */
    public void restoreAll(ActionRequest request, ActionResponse response) {
        Instant startInstant = Instant.now();

        moduleManager.restore();

        Duration duration = Duration.between(startInstant, Instant.now());
        // Only whole seconds are kept, so 75.4 s is logged as 00:01:15. Because LocalTime wraps at
        // midnight, a run of 24 hours or more would show a wrapped value.
        String durationTime = LocalTime.MIN.plusSeconds(duration.getSeconds()).format(DateTimeFormatter.ISO_LOCAL_TIME);

        response.setNotify("重新加载视图成功");
        log.info("Restore meta 消耗时间: {}", durationTime);
    }
}
