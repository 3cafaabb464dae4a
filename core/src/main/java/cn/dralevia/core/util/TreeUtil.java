package cn.dralevia.core.util;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.data.TreeNode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class TreeUtil {

    /**
     * Builds the forest of the rows, keeping their order. Each node holds the row's values, its
     * id, its label (the row's labelKey value) and its children. A row whose parentKey value is
     * empty is a root; a row whose parent is not among the rows is left out.
     */
    public static List<TreeNode> build(String idKey, String parentKey, String labelKey, List<Row> rows) {
        Map<Long, TreeNode> nodes = Maps.newLinkedHashMap();
        for (Row row : rows) {
            TreeNode node = new TreeNode();
            node.setData(row);
            node.setId(row.getLong(idKey))
                    .setLabel(row.getStr(labelKey))
                    .setChildren(Lists.newArrayList());
            nodes.put(node.getId(), node);
        }
        List<TreeNode> roots = Lists.newArrayList();
        for (Row row : rows) {
            TreeNode node = nodes.get(row.getLong(idKey));
            if (row.isBlank(parentKey)) {
                roots.add(node);
            } else if (nodes.containsKey(row.getLong(parentKey))) {
                nodes.get(row.getLong(parentKey)).getChildren().add(node);
            }
        }
        return roots;
    }
}
