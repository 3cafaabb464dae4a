/*
 * Registers the framework's core beans: metadata loaders, module manager, meta and resource
 * services, search, rate limiting, jobs, auth controller and logic, the permission resolver and
 * checker, the audit listener and the IP rule service. The web layer comes in through
 * @ImportAutoConfiguration of DraleviaWebConfiguration. Each bean is built with new and takes no
 * constructor arguments, except TableLoader, which gets the DataSource, and AuthSecurity, which
 * receives the AuthResolver bean from this class.
 */
package cn.dralevia.core.config;

import cn.dralevia.core.auth.AuthResolver;
import cn.dralevia.core.auth.AuthSecurity;
import cn.dralevia.core.listener.AuditEventListener;
import cn.dralevia.core.logic.AuthUserLogic;
import cn.dralevia.core.meta.loader.DataLoader;
import cn.dralevia.core.meta.loader.TableLoader;
import cn.dralevia.core.meta.loader.ViewLoader;
import cn.dralevia.core.module.ModuleManager;
import cn.dralevia.core.service.JobService;
import cn.dralevia.core.service.MetaActionService;
import cn.dralevia.core.service.MetaApiService;
import cn.dralevia.core.service.MetaConfigService;
import cn.dralevia.core.service.MetaFileService;
import cn.dralevia.core.service.MetaPermissionService;
import cn.dralevia.core.service.MetaScheduleService;
import cn.dralevia.core.service.MetaSelectService;
import cn.dralevia.core.service.MetaSequenceService;
import cn.dralevia.core.service.MetaViewService;
import cn.dralevia.core.service.ResourceService;
import cn.dralevia.core.service.SearchService;
import cn.dralevia.core.service.WafIpRuleService;
import cn.dralevia.core.util.SpringUtil;
import cn.dralevia.core.waf.RateLimitService;
import cn.dralevia.core.web.AuthUserController;
import cn.dralevia.core.web.SearchController;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * Pulls in the web configuration with its controllers, advices, interceptors and filters whenever
 * this configuration is applied.
 */
@ImportAutoConfiguration({
    DraleviaWebConfiguration.class
})
public class DraleviaAutoConfiguration {

    @Bean
    public SpringUtil springUtil() {
        return new SpringUtil();
    }

    @Bean
    public TableLoader tableLoader(DataSource ds) {
        return new TableLoader(ds);
    }

    @Bean
    public ViewLoader viewLoader() {
        return new ViewLoader();
    }

    @Bean
    public DataLoader dataLoader() {
        return new DataLoader();
    }


    @Bean
    public ModuleManager moduleManager() {
        return new ModuleManager();
    }


    @Bean
    public MetaViewService metaViewService() {
        return new MetaViewService();
    }

    @Bean
    public MetaActionService metaActionService() {
        return new MetaActionService();
    }

    @Bean
    public MetaSelectService metaSelectService() {
        return new MetaSelectService();
    }


    @Bean
    public MetaSequenceService metaSequenceService() {
        return new MetaSequenceService();
    }

    @Bean
    public MetaFileService metaFileService() {
        return new MetaFileService();
    }

    @Bean
    public MetaApiService metaApiService() {
        return new MetaApiService();
    }

    @Bean
    public MetaPermissionService metaPermissionService() {
        return new MetaPermissionService();
    }

    @Bean
    public MetaScheduleService metaScheduleService() {
        return new MetaScheduleService();
    }

    @Bean
    public MetaConfigService metaConfigService() {
        return new MetaConfigService();
    }


    @Bean
    public ResourceService resourceService() {
        return new ResourceService();
    }


    @Bean
    public SearchService searchService() {
        return new SearchService();
    }


    @Bean
    public RateLimitService rateLimitService() {
        return new RateLimitService();
    }

    // Controllers are registered here as explicit beans.
    @Bean
    public SearchController searchController() {
        return new SearchController();
    }

    @Bean
    public AuthUserController authUserController() {
        return new AuthUserController();
    }


    @Bean
    public AuthUserLogic authUserLogic() {
        return new AuthUserLogic();
    }


    @Bean
    public AuthResolver authResolver() {
        return new AuthResolver();
    }


    @Bean
    public AuthSecurity authSecurity(AuthResolver authResolver) {
        return new AuthSecurity(authResolver);
    }


    @Bean
    public AuditEventListener auditEventListener() {
        return new AuditEventListener();
    }

    @Bean
    public WafIpRuleService wafIpRuleService() {
        return new WafIpRuleService();
    }

    @Bean
    public JobService jobService() {
        return new JobService();
    }

}
