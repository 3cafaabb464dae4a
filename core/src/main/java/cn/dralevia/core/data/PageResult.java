/*
 * Carries one page of items together with the total count, page size and page number given to the
 * constructor.
 */
package cn.dralevia.core.data;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PageResult<T> {
    private List<T> list;
    private int total;
    private int size;
    private int page;

    public PageResult(List<T> list, int total, int size, int page) {
        this.list = list;
        this.total = total;
        this.size = size;
        this.page = page;
    }

    /**
     * Delegates to the list, so a null list throws NullPointerException.
     */
    public Boolean isEmpty(){
        return list.isEmpty();
    }
}
