/*
 * Builds and reads Excel sheets for the import action named in the URL. Both endpoints look the
 * action up through MetaActionService, throw ResultException when it is absent and require an
 * ActionImport. The template endpoint builds header rows from the action and writes a sheet
 * through ExcelUtil.export with no data. The import endpoint streams the uploaded workbook through
 * an ImportDataListener built from the action's fields and model, then reports how many rows were
 * read and lists each row error.
 */
package cn.dralevia.core.web;

import cn.dralevia.core.exception.ResultException;
import cn.dralevia.core.listener.ImportDataListener;
import cn.dralevia.core.meta.schema.actions.Action;
import cn.dralevia.core.meta.schema.actions.ActionImport;
import cn.dralevia.core.rpc.ActionRequest;
import cn.dralevia.core.rpc.Response;
import cn.dralevia.core.service.MetaActionService;
import cn.dralevia.core.util.ExcelUtil;

import com.alibaba.excel.EasyExcel;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;

@org.springframework.web.bind.annotation.RestController
@RequestMapping("/api/excel")
public class ExcelController {

    @Resource
    private MetaActionService actionService;

    @GetMapping("/{action}/template")
    public void importTemplate(@PathVariable("action") String actionName) {
        Action action = actionService.findAction(actionName);
        if (action == null) {
            throw new ResultException("找不到 Action %s".formatted(actionName));
        }
        // An action that exists but is not an import action fails with a plain RuntimeException,
        // not a ResultException.
        if (action instanceof ActionImport act) {
            ActionRequest request = new ActionRequest();
            List<List<String>> head = act.getHeadList(request.getScriptHelper());
            // URL encoding turns spaces into '+'. Replacing these with %20 keeps the file name's
            // spaces, so "User List" becomes "User%20List".
            String fileName = URLEncoder.encode(act.getSheet(), StandardCharsets.UTF_8).replaceAll("\\+", "%20");
            ExcelUtil.export(fileName, head, act.getSheet(), null);
        } else {
            throw new RuntimeException("生成导出模版失败");
        }
    }

    @PostMapping("/{action}/import")
    public Response importData(@PathVariable("action") String actionName, MultipartFile file) {

        // A missing file returns a failure response, while a missing action throws.
        if (file == null) {
            return Response.failure("请选择需要导入的文件");
        }

        Action action = actionService.findAction(actionName);
        if (action == null) {
            throw new ResultException("找不到 Action %s".formatted(actionName));
        }
        if (action instanceof ActionImport act) {
            try {
                ActionRequest request = new ActionRequest();
                ImportDataListener listener = new ImportDataListener(act.getFields(request.getScriptHelper()), act.getModel());
                // sheet() with no arguments selects the first sheet. The listener collects rows
                // and errors during doRead, so the counts below are only complete after it
                // returns.
                EasyExcel.read(file.getInputStream(), listener).sheet().doRead();

                // For 8 good rows and 2 errors, the message is the success count of 8, then the
                // error count of 2, then "1、first\r\n2、second\r\n".
                StringBuilder msg = new StringBuilder("成功导入【" + listener.getDataList().size() + "】条数据");

                if (!listener.getErrorMessageList().isEmpty()) {
                    msg.append("，共有").append(listener.getErrorMessageList().size()).append("条数据格式不正确，错误如下：");
                    int failureNum = 0;
                    for (String errorMessage : listener.getErrorMessageList()) {
                        failureNum++;
                        msg.append(failureNum).append("、").append(errorMessage).append("\r\n");
                    }
                }
                return Response.succeed(msg.toString());

            } catch (IOException e) {
                e.printStackTrace();
                // A failure to read the uploaded stream returns the same message as a non-import
                // action.
                return Response.failure("读取导入文件失败");
            }
        } else {
            return Response.failure("读取导入文件失败");
        }
    }

}
