package cn.dralevia.core.meta.loader;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.schema.ObjectViews;
import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.meta.schema.views.AbstractView;
import cn.dralevia.core.meta.schema.views.MenuItem;
import cn.dralevia.core.meta.schema.views.MetaApi;
import cn.dralevia.core.meta.schema.views.Selection;
import cn.dralevia.core.util.StrUtil;
import cn.dralevia.core.util.XmlUtil;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * Stores every entry of the classpath*:views/*.xml files as the services read it back: each view,
 * action and web API as a one-entry object-views document in meta_view, meta_action and meta_api;
 * menu entries in meta_menu (found by name, which is also written to label); selections in
 * meta_select and meta_select_item. Without update only what is missing is added; with update
 * what exists is rewritten in place.
 */
@Slf4j
public class ViewLoader extends AbstractLoader {

    private static final String VIEWS_PATTERN = "classpath*:views/*.xml";

    private static final int PRIORITY = 0;

    @Override
    public void execute(boolean update) {
        try {
            Resource[] resources = new PathMatchingResourcePatternResolver().getResources(VIEWS_PATTERN);
            List<MenuItem> menus = Lists.newArrayList();
            for (Resource resource : resources) {
                log.info("加载视图文件: {}", resource.getFilename());
                ObjectViews all = XmlUtil.unmarshal(resource.getContentAsString(StandardCharsets.UTF_8));
                for (AbstractView view : all.getViews()) {
                    ObjectViews one = new ObjectViews();
                    one.getViews().add(view);
                    save("meta_view", update, entry(view.getName(), view.getType(), view.getModel(), one),
                            "name = ? and type = ?", view.getName(), view.getType());
                }
                for (Action action : all.getActions()) {
                    ObjectViews one = new ObjectViews();
                    one.getActions().add(action);
                    save("meta_action", update, entry(action.getName(), action.getType(), action.getModel(), one),
                            "name = ?", action.getName());
                }
                for (MetaApi api : all.getApis()) {
                    ObjectViews one = new ObjectViews();
                    one.getApis().add(api);
                    save("meta_api", update, entry(api.getName(), api.getType(), api.getModel(), one),
                            "model = ? and name = ?", api.getModel(), api.getName());
                }
                all.getSelections().forEach(selection -> saveSelection(selection, update));
                menus.addAll(all.getMenus());
            }
            // A parent may be declared in a later file, so parents are set once every entry is stored.
            Map<MenuItem, Long> written = Maps.newLinkedHashMap();
            for (MenuItem menu : menus) {
                Row values = Row.create().set("name", menu.getName())
                        .set("label", menu.getName())
                        .set("title", menu.getTitle())
                        .set("action", menu.getAction())
                        .set("icon", menu.getIcon())
                        .set("hidden", Boolean.TRUE.equals(menu.getHidden()))
                        .set("sort_no", menu.getOrder());
                Long id = save("meta_menu", update, values, "name = ?", menu.getName());
                if (id != null) {
                    written.put(menu, id);
                }
            }
            written.forEach((menu, id) -> {
                if (StrUtil.notBlank(menu.getParent())) {
                    Row parent = Query.of("meta_menu").filter("name = ?", menu.getParent()).fetchOne();
                    Query.of("meta_menu").update(Row.create().set("id", id).set("parent", parent.getId()));
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("加载视图失败", e);
        }
    }

    private Row entry(String name, String type, String model, ObjectViews one) throws Exception {
        return Row.create().set("name", name)
                .set("type", type)
                .set("model", model)
                .set("priority", PRIORITY)
                .set("xml", XmlUtil.marshal(one));
    }

    /**
     * Inserts values when no row matches the filter; rewrites the matching row when update is set.
     * Returns the id of the row written, or null when nothing was written.
     */
    private Long save(String table, boolean update, Row values, String filter, Object... params) {
        Row row = Query.of(table).filter(filter, params).fetchOne();
        if (row == null) {
            Query.of(table).insert(values);
            return values.getId();
        }
        if (update) {
            values.set("id", row.getId());
            Query.of(table).update(values);
            return row.getId();
        }
        return null;
    }

    /**
     * A selection's items are written afresh whenever its meta_select row is written.
     */
    private void saveSelection(Selection selection, boolean update) {
        Long id = save("meta_select", update, Row.create().set("name", selection.getName()).set("title", selection.getTitle()),
                "name = ?", selection.getName());
        if (id == null) {
            return;
        }
        Query.of("meta_select_item").filter("`select` = ?", id).delete();
        int sortNo = 0;
        for (Selection.Option option : selection.getOptions()) {
            Query.of("meta_select_item").insert(Row.create().set("select", id)
                    .set("title", option.getLabel())
                    .set("value", option.getValue())
                    .set("color", option.getColor())
                    .set("icon", option.getIcon())
                    .set("hidden", Boolean.TRUE.equals(option.getHidden()))
                    .set("sort_no", sortNo++));
        }
    }
}
