/*
 * Spring MVC setup for the web layer. It declares the interceptors and registers them in a fixed
 * order, and serves two static resource folders without caching. It also plugs in a thread pool
 * for async request handling, a streaming message converter, a CSV view resolver, a user argument
 * resolver and the session timeout listener. On every context refresh it deletes queued scans
 * through RevisionService. It also owns a daemon Timer, created after property injection and
 * cancelled when the bean is destroyed.
 */
package com.calvitra.config;

import com.calvitra.SessionTimeoutListener;
import com.calvitra.condition.TestProdProfileCondition;
import com.calvitra.service.RevisionService;
import com.calvitra.viewresolver.CsvViewResolver;
import com.calvitra.vtinsights.config.InsightsFilteringInterceptor;
import com.calvitra.vtinsights.config.RequestParamInterceptor;

import jakarta.servlet.http.HttpSessionListener;

import java.util.List;
import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.http.CacheControl;
import org.springframework.http.converter.HttpMessageConverters;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewInterceptor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.AsyncSupportConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer, InitializingBean, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebConfig.class);


    /**
     * Assigned only as a side effect of setCookieInterceptor, which runs only when
     * TestProdProfileCondition matches; addInterceptors registers the interceptor only if this
     * field is non-null at that point.
     */
    private CookieInterceptor cookieInterceptor;

    private Timer backgroundTaskTimer;

    private ThreadPoolTaskExecutor asyncTaskExecutor;

    @Autowired
    private RevisionService revService;

    @Autowired
    private UserAuthenticationPrincipalArgumentResolver userAuthenticationPrincipalArgumentResolver;

    @Bean public LoginInterceptor loginInterceptor() {
        return new LoginInterceptor();
    }
    @Bean public RequestParamInterceptor requestParamInterceptor() { return new RequestParamInterceptor(); }
    @Bean public InsightsFilteringInterceptor insightsFilterInterceptor() { return new InsightsFilteringInterceptor(); }
    @Bean public ScanInterceptor scanInterceptor() { return new ScanInterceptor(); }
    @Bean @Conditional(TestProdProfileCondition.class)
    public CookieInterceptor setCookieInterceptor() {
        cookieInterceptor = new CookieInterceptor();
        return cookieInterceptor;
    }

    @Bean
    public AnnotationMBeanExporter annotationMBeanExporter() {
        return new AnnotationMBeanExporter();
    }

    @Bean
    public ViewResolver csvViewResolver() {
        return new CsvViewResolver();
    }

    /**
     * ContextRefreshedEvent can fire more than once in an application run, so this cleanup runs on
     * each refresh, not only at startup.
     */
    @EventListener(ContextRefreshedEvent.class)
    void contextRefreshedEvent() {
        LOGGER.info("Cleaning up revised Queued scans on App startup");
        revService.unbindAndDeleteQueuedScans();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Interceptors run preHandle in registration order, so if the login interceptor returns
        // false the scan check never runs; all except the insights interceptor apply to every
        // path.
        registry.addInterceptor(loginInterceptor());
        registry.addInterceptor(scanInterceptor());
        registry.addInterceptor(requestParamInterceptor());
        registry.addInterceptor(insightsFilterInterceptor()).addPathPatterns("/insights/**");
        if (cookieInterceptor != null)
            registry.addInterceptor(cookieInterceptor);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // noCache makes the browser revalidate these files on every use instead of serving a
        // stored copy.
        registry.addResourceHandler("/add-in-resources/**")
                .addResourceLocations("classpath:/static/add-in-resources/")
                .setCacheControl(CacheControl.noCache().noTransform().mustRevalidate());
        registry.addResourceHandler("/react/**")
                .addResourceLocations("classpath:/static/react-resources/")
                .setCacheControl(CacheControl.noCache().noTransform().mustRevalidate());
    }

    /**
     * Static, so the container can create this bean without first creating WebConfig and its
     * autowired fields.
     */
    @Bean
    public static ServletListenerRegistrationBean<HttpSessionListener> httpSessionEventPublisher() {
        ServletListenerRegistrationBean<HttpSessionListener> listenerBean = new ServletListenerRegistrationBean<>();
        listenerBean.setListener(new SessionTimeoutListener());
        return listenerBean;
    }

    public void init() {
        // A daemon timer thread does not keep the JVM alive at shutdown.
        backgroundTaskTimer = new Timer(true);
    }

    public void shutdown() {
        // Needs init to have run first, or the timer field is null; purge drops cancelled tasks
        // and cancel stops the timer thread.
        backgroundTaskTimer.purge();
        backgroundTaskTimer.cancel();
    }

    @Override
    public void afterPropertiesSet() {
        this.init();
    }

    @Override
    public void destroy() throws Exception {
        if (asyncTaskExecutor != null)
            asyncTaskExecutor.shutdown();
        this.shutdown();
    }

    @Override
    public void configureAsyncSupport(AsyncSupportConfigurer configurer) {
        // This pool runs Spring MVC async work, such as Callable and StreamingResponseBody return
        // values.
        configurer.setTaskExecutor(asyncExecutor());
        WebMvcConfigurer.super.configureAsyncSupport(configurer);
    }

    private AsyncTaskExecutor asyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With 5 core threads and a 500-slot queue, task 6 waits in the queue; extra threads up to
        // 50 start only once 500 tasks are queued, so submissions beyond 550 pending tasks are
        // rejected.
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(50);
        executor.setQueueCapacity(500);
        executor.setThreadNamePrefix("llmStream-");
        // initialize is called by hand because this executor is not a bean, so no lifecycle
        // callback would start it.
        executor.initialize();
        asyncTaskExecutor = executor;
        return executor;
    }

    @Bean
    public OpenEntityManagerInViewInterceptor openEntityManagerInViewInterceptor() {
        return new OpenEntityManagerInViewInterceptor();
    }


    @Override
    public void configureMessageConverters(HttpMessageConverters.ServerBuilder builder) {
        builder.addCustomConverter(new StreamingResponseBodyHttpMessageConverter());
    }

    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers){
        // Lets UserAuthenticationPrincipalArgumentResolver resolve controller parameters alongside
        // Spring's own resolvers.
        argumentResolvers.add(userAuthenticationPrincipalArgumentResolver);
    }
}
