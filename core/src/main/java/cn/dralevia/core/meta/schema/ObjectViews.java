/*
 * Binds the root object-views element, under the package's default namespace, to five lists of
 * entries. The element name of each child picks the list and, for views, actions and APIs, the
 * concrete subclass. ViewLoader unmarshals each views file into one instance. It then copies each
 * view, action and API into a new instance holding only that entry and marshals it back as the
 * stored xml, while menus and selections go to their own tables.
 */
package cn.dralevia.core.meta.schema;

import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.meta.schema.actions.ActionImport;
import cn.dralevia.core.meta.schema.actions.ActionView;
import cn.dralevia.core.meta.schema.views.AbstractView;
import cn.dralevia.core.meta.schema.views.ChartView;
import cn.dralevia.core.meta.schema.views.FormView;
import cn.dralevia.core.meta.schema.views.GridView;
import cn.dralevia.core.meta.schema.views.MenuItem;
import cn.dralevia.core.meta.schema.views.MetaApi;
import cn.dralevia.core.meta.schema.views.SearchView;
import cn.dralevia.core.meta.schema.views.Selection;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Root element of the object-views XML: views, actions, web APIs, menu entries and selections.
 * The lists are never null, so a document without entries of a kind gives an empty list.
 */
@Getter
@Setter
@XmlType
@XmlRootElement(name = "object-views")
public class ObjectViews {

    /**
     * Each element name here equals what that subclass's getType returns, so the stored type
     * column matches the element it came from.
     */
    @XmlElements({
            @XmlElement(name = "form", type = FormView.class),
            @XmlElement(name = "grid", type = GridView.class),
            @XmlElement(name = "search", type = SearchView.class),
            @XmlElement(name = "chart", type = ChartView.class) })
    private List<AbstractView> views = Lists.newArrayList();

    @XmlElements({
            @XmlElement(name = "action-view", type = ActionView.class),
            @XmlElement(name = "action-import", type = ActionImport.class) })
    private List<Action> actions = Lists.newArrayList();

    /**
     * Unlike views and actions, an API's getType drops the -api suffix of its element name, so
     * meta_api stores select, insert, update or delete as the type.
     */
    @XmlElements({
            @XmlElement(name = "select-api", type = MetaApi.SelectApi.class),
            @XmlElement(name = "insert-api", type = MetaApi.InsertApi.class),
            @XmlElement(name = "update-api", type = MetaApi.UpdateApi.class),
            @XmlElement(name = "delete-api", type = MetaApi.DeleteApi.class) })
    private List<MetaApi> apis = Lists.newArrayList();

    /**
     * Repeated menuitem elements, not wrapped in a container, fill this list in document order.
     */
    @XmlElement(name = "menuitem")
    private List<MenuItem> menus = Lists.newArrayList();

    @XmlElement(name = "selection")
    private List<Selection> selections = Lists.newArrayList();

}
