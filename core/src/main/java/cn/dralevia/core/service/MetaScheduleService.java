/*
 * Gives the meta_schedule table the default lookups of BaseService.
 */
package cn.dralevia.core.service;

public class MetaScheduleService implements BaseService {
    @Override
    public String getTableName() {
        return "meta_schedule";
    }

}
