package cn.dralevia.core.meta.schema.views;

import cn.dralevia.core.service.MetaSelectService;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.util.StrUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Field widget, bound from XML attributes and written to JSON under the type name "field". With
 * default Jackson getter detection, getSelectionList is also written as "selectionList", so
 * serialization can trigger a selection lookup.
 */
@XmlType
@Getter
@Setter
@JsonTypeName("field")
public class Field extends SimpleWidget {

    /**
     * 字段类型，对应XML属性 `type`。
     */
    @XmlAttribute(name = "type")
    private String serverType;

    /**
     * 标识字段是否是必填项。
     * 可通过XML属性 `required` 设置字段是否是必填的。
     */
    @XmlAttribute
    private Boolean required;

    /**
     * 用于定义字段在哪些条件下是必填的。
     */
    @XmlAttribute
    private String requiredIf;

    /**
     * 字段的显示部件（widget）的类型。
     * 通过XML属性 `widget` 来设置具体的控件类型。
     */
    @XmlAttribute
    private String widget;

    /**
     * 选择项的名称，由 {@link MetaSelectService} 据此加载选择列表。
     * 注意：该字段通过 {@link JsonIgnore} 注解，不会被序列化为JSON。
     */
    @JsonIgnore
    @XmlAttribute
    private String selection;

    /**
     * 字段的占位符文本。通常用于输入框为空时显示的提示信息。
     * 通过XML属性 `placeholder` 来设置。
     */
    @XmlAttribute
    private String placeholder;

    /**
     * 字段的默认值。
     * 通过XML属性 `defaultValue` 来设置。
     */
    @XmlAttribute
    private String defaultValue;

    /**
     * 字段的行数。通常用于文本输入控件或文本区域控件。
     * 通过XML属性 `rows` 来设置。
     */
    @XmlAttribute
    private Integer rows;

    /**
     * 控件的模式。
     * 通过XML属性 `mode` 来设置。
     */
    @XmlAttribute
    private String mode;

    /**
     * 控制是否允许用户新增记录。
     * 通过XML属性 `canNew` 来设定是否可以新增。
     */
    @XmlAttribute
    private Boolean canNew;

    /**
     * 控制是否允许用户查看记录。
     * 通过XML属性 `canView` 来设定是否可以查看。
     */
    @XmlAttribute
    private Boolean canView;

    /**
     * 控制是否允许用户编辑记录。
     * 通过XML属性 `canEdit` 来设定是否可以编辑。
     */
    @XmlAttribute
    private Boolean canEdit;

    /**
     * 控制是否允许用户删除记录。
     * 通过XML属性 `canRemove` 来设定是否可以删除。
     */
    @XmlAttribute
    private Boolean canRemove;

    /**
     * 字段的选项列表，由 {@link Selection.Option} 类定义。
     */
    private List<Selection.Option> options;

    /**
     * 字段值变化时触发的处理。
     * 通过XML属性 `onChange` 来指定。
     */
    @XmlAttribute
    private String onChange;

    /**
     * 字段选择事件时触发的处理。
     * 通过XML属性 `onSelect` 来指定。
     */
    @XmlAttribute
    private String onSelect;

    /**
     * 字段的目标对象。
     * 通过XML属性 `target` 来设置目标。
     */
    @XmlAttribute
    private String target;

    /**
     * 目标的名称。
     * 通过XML属性 `target-name` 来设置。
     */
    @XmlAttribute(name = "target-name")
    private String targetName;

    /**
     * 表单视图的名称。
     * 通过XML属性 `form-view` 来设置。
     */
    @XmlAttribute(name = "form-view")
    private String formView;

    /**
     * 表格视图的名称。
     * 通过XML属性 `grid-view` 来设置。
     */
    @XmlAttribute(name = "grid-view")
    private String gridView;

    /**
     * 字段的代码语法。
     * 通过XML属性 `x-code-syntax` 来指定。
     */
    @XmlAttribute(name = "x-code-syntax")
    private String codeSyntax;

    /**
     * 字段的代码主题。
     * 通过XML属性 `x-code-theme` 来指定。
     */
    @XmlAttribute(name = "x-code-theme")
    private String codeTheme;

    /**
     * 获取选择列表，如果存在有效的选择项，则返回选择项的列表。
     * 该方法需要 `MetaSelectService` 来加载选择数据。
     *
     * @return 选择项列表，或者为 `null` 如果没有选择项。
     */
    public List<?> getSelectionList() {
        String selection = getSelection();
        // A null or blank selection returns early without touching the Spring context, so such
        // fields serialize without an application context.
        if (StrUtil.notBlank(selection)) {
            // Field holds no injected dependencies, so the service is fetched from the Spring
            // context on every call. This fails if no context is running.
            MetaSelectService metaSelectService = SpringUtil.getBean(MetaSelectService.class);
            return metaSelectService.getSelectionList(getSelection());
        }
        // Returns null rather than an empty list when no selection is set, so callers must check
        // for null.
        return null;
    }

}
