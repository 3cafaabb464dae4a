package cn.dralevia.core.meta;

import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.meta.schema.actions.ActionView;
import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.ActionResponse;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaActionService;
import cn.dralevia.core.util.SpringUtil;

import java.lang.reflect.Method;

/**
 * Runs the action named by the request: "fully.qualified.Class:method" calls that method with
 * (ActionRequest, ActionResponse) on the class's Spring bean; any other name is looked up by
 * MetaActionService, and an action-view answers the view to open under "view".
 */
public class ActionHandler {

    private final ActionRequest request;

    public ActionHandler(ActionRequest request) {
        this.request = request;
    }

    public Response execute() throws Exception {
        String name = request.getAction();
        ActionResponse response = new ActionResponse();
        int index = name.indexOf(':');
        if (index > 0) {
            Class<?> klass = Class.forName(name.substring(0, index));
            Method method = klass.getMethod(name.substring(index + 1), ActionRequest.class, ActionResponse.class);
            method.invoke(SpringUtil.getBean(klass), request, response);
            return response;
        }
        Action action = SpringUtil.getBean(MetaActionService.class).findAction(name);
        if (action instanceof ActionView view) {
            response.set("view", view);
            return response;
        }
        return Response.failure("找不到 Action %s".formatted(name));
    }
}
