package cn.dralevia.core.config;

import cn.dralevia.core.advice.DecryptRequestAdvice;
import cn.dralevia.core.advice.EncryptResponseAdvice;
import cn.dralevia.core.app.AppSettings;
import cn.dralevia.core.aspect.RequestAspect;
import cn.dralevia.core.aspect.WebLogAspect;
import cn.dralevia.core.factory.ObjectMapperFactory;
import cn.dralevia.core.filter.CachingRequestBodyFilter;
import cn.dralevia.core.handler.GlobalExceptionHandler;
import cn.dralevia.core.interceptor.AuthUserInterceptor;
import cn.dralevia.core.interceptor.CsrfInterceptor;
import cn.dralevia.core.interceptor.RequestWriterInterceptor;
import cn.dralevia.core.interceptor.WafInterceptor;
import cn.dralevia.core.util.StrUtil;
import cn.dralevia.core.web.ConfigController;
import cn.dralevia.core.web.FileController;
import cn.dralevia.core.web.HealthController;
import cn.dralevia.core.web.JobController;
import cn.dralevia.core.web.MetaController;
import cn.dralevia.core.web.PageAuthController;
import cn.dralevia.core.web.RestController;
import cn.dralevia.core.web.RuntimeController;
import cn.dralevia.core.web.SsoController;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.thymeleaf.spring6.templateresolver.SpringResourceTemplateResolver;

public class DraleviaWebConfiguration implements WebMvcConfigurer {


    /**
     * EncryptResponseAdvice injects this mapper, so encrypted payloads are serialized with the
     * factory's settings.
     */
    @Bean
    public ObjectMapper objectMapper() {
        return ObjectMapperFactory.create();
    }


    @Bean
    public GlobalExceptionHandler globalExceptionHandler() {
        return new GlobalExceptionHandler();
    }


    @Bean
    public RequestAspect requestAspect() {
        return new RequestAspect();
    }


    @Bean
    public WebLogAspect webLogAspect() {
        return new WebLogAspect();
    }

    @Bean
    public MetaController metaController() {
        return new MetaController();
    }


    @Bean
    public RestController restController() {
        return new RestController();
    }

    @Bean
    public FileController fileController() {
        return new FileController();
    }

    @Bean
    public SsoController ssoController() {
        return new SsoController();
    }


    @Bean
    public RuntimeController runtimeController() {
        return new RuntimeController();
    }

    @Bean
    public PageAuthController pageAuthController() {
        return new PageAuthController();
    }


    @Bean
    public JobController jobController() {
        return new JobController();
    }

    @Bean
    public HealthController healthController() {
        return new HealthController();
    }

    @Bean
    public ConfigController configController() {
        return new ConfigController();
    }


    /**
     * Both body advices are registered here as beans; EncryptResponseAdvice only acts when
     * application.data.encrypt is true.
     */
    @Bean
    public DecryptRequestAdvice decryptRequestAdvice() {
        return new DecryptRequestAdvice();
    }

    @Bean
    public EncryptResponseAdvice encryptResponseAdvice() {
        return new EncryptResponseAdvice();
    }


    @Bean
    public SpringResourceTemplateResolver templateResolver(){
        // Templates resolve from classpath:/html/ with the .html suffix, and caching is off, so
        // each render reads the template again.
        SpringResourceTemplateResolver templateResolver=new SpringResourceTemplateResolver();
        templateResolver.setPrefix("classpath:/html/");
        templateResolver.setSuffix(".html");
        templateResolver.setCacheable(false);
        return templateResolver;
    }




    @Override
    public void addResourceHandlers(final ResourceHandlerRegistry registry) {
        // Control panel static files are served directly from classpath:/html/cpanel/.
        registry.addResourceHandler("/cpanel/**")
            .addResourceLocations("classpath:/html/cpanel/");

    }

    public void addViewControllers(ViewControllerRegistry registry){
        // A bare /cpanel redirects to /cpanel/, the trailing-slash path that the view controller
        // below maps to the panel page.
        registry.addRedirectViewController("/cpanel", "/cpanel/");

        registry.addViewController("/cpanel/")
            .setViewName("cpanel/index.html");
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        // Order -2 makes the WAF interceptor run before every other interceptor, on all paths.
        registry.addInterceptor(new WafInterceptor())
            .order(-2)
            .addPathPatterns("/**");


        registry.addInterceptor(new CsrfInterceptor())
            .order(-1)
            .addPathPatterns("/api/**");

        // No order is given, so it defaults to 0 and runs after CSRF. Among equal orders
        // registration order decides, which puts it before the login interceptor.
        registry.addInterceptor(new RequestWriterInterceptor())
            .addPathPatterns("/api/**");


        // SSO and page-auth endpoints are always excluded from the login interceptor.
        List<String> patterns = Lists.newArrayList("/api/sso/**", "/api/page-auth/**");
        // Extra exclusions come from the auth.interceptor.blocklist setting, read once here at
        // startup, so a later change has no effect until restart.
        if(StrUtil.notBlank(AppSettings.get().get("auth.interceptor.blocklist"))) {
            patterns.addAll(AppSettings.get().getList("auth.interceptor.blocklist"));
        }
        registry.addInterceptor(new AuthUserInterceptor())
            .addPathPatterns("/api/**")
            .excludePathPatterns(patterns);
    }


    @Bean
    public FilterRegistrationBean<CachingRequestBodyFilter> loggingFilter(){
        FilterRegistrationBean<CachingRequestBodyFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new CachingRequestBodyFilter());
        registration.addUrlPatterns("/*");

        return registration;
    }


    @Bean
    public CorsFilter corsFilter() {
        CorsConfiguration config = new CorsConfiguration();
        // Any origin, method and header is accepted, and cross-origin requests are made without
        // credentials.
        config.addAllowedOriginPattern("*");
        config.setAllowCredentials(false);
        config.addAllowedMethod("*");
        config.addAllowedHeader("*");
        // These response headers are exposed so browser scripts on other origins can read them.
        config.addExposedHeader("access-control-allow-headers");
        config.addExposedHeader("access-control-allow-methods");
        config.addExposedHeader("access-control-allow-origin");
        config.addExposedHeader("access-control-max-age");
        config.addExposedHeader("X-Frame-Options");
        UrlBasedCorsConfigurationSource configSource = new UrlBasedCorsConfigurationSource();
        // The CORS rules apply to every path.
        configSource.registerCorsConfiguration("/**", config);
        return new CorsFilter(configSource);
    }

}
