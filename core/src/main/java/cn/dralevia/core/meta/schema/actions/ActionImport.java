package cn.dralevia.core.meta.schema.actions;

import cn.dralevia.core.meta.schema.views.Field;
import cn.dralevia.core.script.ScriptHelper;

import com.google.common.collect.Lists;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Excel import into its model: the fields give the columns of the sheet, in order.
 */
@Getter
@Setter
@XmlType
public class ActionImport extends Action {

    /**
     * 工作表名称，也用作导入模板的文件名。
     */
    @XmlAttribute
    private String sheet;

    @XmlElement(name = "field")
    private List<Field> fields = Lists.newArrayList();

    @Override
    public String getType() {
        return "action-import";
    }

    /**
     * The fields whose condition holds, one per sheet column.
     */
    public List<Field> getFields(ScriptHelper helper) {
        return fields.stream().filter(field -> helper.test(field.getConditionToCheck())).toList();
    }

    /**
     * The template header: one single-line head per field, its title.
     */
    public List<List<String>> getHeadList(ScriptHelper helper) {
        return getFields(helper).stream().map(field -> (List<String>) Lists.newArrayList(field.getTitle())).toList();
    }
}
