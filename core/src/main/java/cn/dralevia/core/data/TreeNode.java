/*
 * Builds tree nodes as Rows, with id, label and children stored as map entries so a node and its
 * subtree read as nested rows. The setters chain, and nodes hash and compare by id alone.
 */
package cn.dralevia.core.data;

import java.util.List;
import java.util.Map;

public class TreeNode extends Row{

    private String label;

    private Map<String,Object> data;

    private List<TreeNode> children;

    public String getLabel() {
        return this.getStr("label");
    }

    public List<TreeNode> getChildren(){
        return (List<TreeNode>) this.get("children");
    }

    public TreeNode setId(Long id){
        this.set("id",id);
        return this;
    }

    public TreeNode setLabel(String label) {
        this.set("label",label);
        return this;
    }

    /**
     * 节点数据
     */
    public TreeNode setData(Map<String,Object> data) {
        // Merges the entries into the node itself, so keys such as id, label or children in the
        // data overwrite existing values.
        this.putAll(data);
        return this;
    }

    public TreeNode setChildren(List<TreeNode> children) {
        this.children = children;
        this.set("children",this.children);
        return this;
    }

    @Override
    public int hashCode() {
        // Uses only the id, replacing map equality. A node without an id throws
        // NullPointerException here and in equals.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TreeNode node){
            return this.getId().equals(node.getId());
        }
        return false;
    }
}
