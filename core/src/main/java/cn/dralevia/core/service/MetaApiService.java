/*
 * Loads a web API definition stored as XML in meta_api, keyed by model and name, and returns the
 * first API in the unmarshalled document.
 */
package cn.dralevia.core.service;

import cn.dralevia.core.data.Row;
import cn.dralevia.core.db.Query;
import cn.dralevia.core.meta.schema.ObjectViews;
import cn.dralevia.core.meta.schema.views.MetaApi;
import cn.dralevia.core.util.XmlUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MetaApiService {


    public MetaApi findWebApi(String model, String name) {
        // Of the rows matching both model and name, the highest priority wins.
        Row row = Query.of("meta_api")
                .filter("model = ? and name = ?", model, name)
                .order("-priority")
                .fetchOne();
        if (row == null) {
            return null;
        }
        String xml = row.getStr("xml");
        try {
            ObjectViews all = XmlUtil.unmarshal(xml);
            // A document without APIs, a missing row, or a parse failure all yield null.
            if (all.getApis().isEmpty()) {
                return null;
            }
            return all.getApis().get(0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }


}
