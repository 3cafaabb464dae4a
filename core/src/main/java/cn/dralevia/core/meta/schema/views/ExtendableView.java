/*
 * Contract for views that expose an extension flag and a replaceable list of Extend entries.
 */
package cn.dralevia.core.meta.schema.views;

import java.util.List;

public interface ExtendableView {
    Boolean getExtension();
    List<Extend> getExtends();
    void setExtends(List<Extend> extendList);
}
