package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.schema.ObjectViews;
import cn.dralevia.core.meta.schema.views.AbstractView;
import cn.dralevia.core.meta.schema.views.ChartView;
import cn.dralevia.core.meta.schema.views.Field;
import cn.dralevia.core.meta.schema.views.FormView;
import cn.dralevia.core.meta.schema.views.GridView;
import cn.dralevia.core.meta.schema.views.SimpleWidget;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.util.StrUtil;
import cn.dralevia.core.util.XmlUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MetaViewService {

    /**
     * Returns the view in the stored XML of the highest-priority row: by name when a name is
     * given, otherwise by model; both narrowed by type when a type is given. Returns null if no
     * row matches or parsing fails; parse errors are logged.
     */
    public AbstractView findView(String model, String name, String type) {
        List<String> where = Lists.newArrayList();
        List<Object> params = Lists.newArrayList();
        if (StrUtil.notBlank(name)) {
            where.add("name = ?");
            params.add(name);
        } else if (StrUtil.notBlank(model)) {
            where.add("model = ?");
            params.add(model);
        }
        if (StrUtil.notBlank(type)) {
            where.add("type = ?");
            params.add(type);
        }
        if (where.isEmpty()) {
            return null;
        }
        Row row = Query.of("meta_view")
                .filter(Joiner.on(" and ").join(where), params.toArray())
                .order("-priority")
                .fetchOne();
        if (row == null) {
            return null;
        }
        try {
            ObjectViews all = XmlUtil.unmarshal(row.getStr("xml"));
            if (all.getViews().isEmpty()) {
                return null;
            }
            return all.getViews().get(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Names of the fields a form or grid view shows; empty for other views.
     */
    public List<String> findNames(AbstractView view) {
        List<? extends SimpleWidget> items = Lists.newArrayList();
        if (view instanceof FormView form) {
            items = form.getItems();
        } else if (view instanceof GridView grid) {
            items = grid.getItems();
        }
        return items.stream().filter(Field.class::isInstance).map(SimpleWidget::getName).toList();
    }

    /**
     * Runs the chart's dataset SQL with the request's data and context bound as named parameters;
     * answers the chart view under "view" and the rows under "dataset".
     */
    public Response findChartView(String name, Request request) {
        AbstractView view = findView(null, name, "chart");
        if (!(view instanceof ChartView chart) || chart.getDataSet() == null) {
            return Response.failure("找不到图表信息");
        }
        Map<String, Object> values = Maps.newHashMap(request.getData());
        values.putAll(request.getContext());
        List<Object> data = Query.createQuery(chart.getDataSet().getText()).bind(values).getResultList();
        Integer limit = chart.getDataSet().getLimit();
        if (limit != null && limit > 0 && data.size() > limit) {
            data = data.subList(0, limit);
        }
        Row result = Row.create();
        result.put("view", chart);
        result.put("dataset", data);
        return Response.succeed(result);
    }
}
