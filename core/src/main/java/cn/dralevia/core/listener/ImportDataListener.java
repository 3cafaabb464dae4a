/*
 * EasyExcel read listener that saves each spreadsheet row as soon as it is parsed. Each cell's
 * column index selects the Field at that position in fields, and the resulting Row is saved
 * through ResourceService under model. A success counts in index and keeps the returned data in
 * dataList. A failure adds a message with the 1-based row number to errorMessageList. The caller
 * reads the results through the generated getters after parsing finishes.
 */
package cn.dralevia.core.listener;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.meta.schema.views.Field;
import cn.dralevia.core.rpc.Request;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.ResourceService;
import cn.dralevia.core.util.SpringUtil;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
* 监听器里不能直接 spring bean
*/

@Getter
public class ImportDataListener extends AnalysisEventListener<Map<Integer, String>> {

    /**
     * Fetched from the Spring context in the constructor, because the listener is created with new
     * for each import rather than injected.
     */
    private final ResourceService resourceService;

    private final List<Field> fields;
    private final String model;
    /**
     * Number of rows saved successfully.
     */
    private Integer index;
    // 错误消息
    private List<String> errorMessageList;
    private List<Object> dataList;

    public ImportDataListener(List<Field> fields, String model) {
        this.fields = fields;
        this.model = model;
        this.errorMessageList = new ArrayList<>();
        this.dataList = new ArrayList<>();
        this.index = 0;
        // 不能直接自动注入
        this.resourceService = SpringUtil.getBean(ResourceService.class);
    }

    @Override
    public void invoke(Map<Integer, String> data, AnalysisContext context) {
        Request request = new Request();
        request.setModel(model);
        request.setData(dataToRow(data));
        Response response = resourceService.save(request);
        if (response.getCode() == Response.STATUS_SUCCESS) {
            this.index++;
            dataList.add(response.getData());
        } else {
            // Example: a parser row index of 4 yields a message starting "第5行", followed by the
            // response data.
            errorMessageList.add("第" + (context.readRowHolder().getRowIndex() + 1) + "行" + response.getData());
        }
    }

    /**
     * Every column index must be a valid position in fields, because fields must follow the
     * spreadsheet's column order. Key 2 maps to fields.get(2), and an out-of-range index throws.
     * Empty cells absent from the map leave their field unset.
     */
    private Row dataToRow(Map<Integer, String> data) {
        Row row = Row.create();
        data.forEach((key, value) -> {
            Field field = fields.get(key);
            row.put(field.getName(), value);
        });
        return row;
    }

    /**
     * Nothing remains to do at the end, since each row is saved and recorded in invoke.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {

    }
}
