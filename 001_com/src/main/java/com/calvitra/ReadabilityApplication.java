/*
 * Boots the Spring application without DataSource auto-configuration and turns on async and
 * scheduled execution. It also defines three thread pools, a JMX exporter and the multipart
 * resolver as beans. The apiExecutor pool backs the ExecutorServiceManager, which the exporter
 * publishes over JMX along with the scan service manager. On every context refresh, it deletes the
 * queued scans from the store.
 */
package com.calvitra;

import com.calvitra.domain.ScanStore;
import com.calvitra.managers.ExecutorServiceManager;
import com.calvitra.managers.ScanServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.support.RegistrationPolicy;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

/**
 * <p>Main class for SpringBoot autoconfiguration and running embedded servlet container.<p/>
 * <p>@SpringBootApplication - A convenience annotation that adds
 * @Configuration,
 * @EnableAutoConfiguration
 * and @ComponentScan</p>  */

@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
@EnableAsync
@EnableScheduling
@EnableConfigurationProperties
public class ReadabilityApplication {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReadabilityApplication.class);

	@Autowired
	private ExecutorServiceManager execService;

	@Autowired
	private ScanServiceManager scanServiceManager;

	@Autowired
	private ScanStore scanStore;

	public static void main(String[] args) {
		SpringApplication.run(ReadabilityApplication.class, args);
	}
	
	@Bean
	ExecutorServiceManager tPoolMBean(){
		// The call goes through the configuration-class proxy, so it returns the container's
		// initialized apiExecutor singleton rather than a new pool. getThreadPoolExecutor fails on
		// an executor that has not been initialized.
		return new ExecutorServiceManager(taskExecutor().getThreadPoolExecutor());
	}

	@Bean
	@Qualifier("apiExecutor")
	public ThreadPoolTaskExecutor taskExecutor() {
		ThreadPoolTaskExecutor apiSendExecutor = new ThreadPoolTaskExecutor();
		// Up to 30 threads run tasks before any queue. When the 20-slot queue is full, the pool
		// grows toward 80 threads. With 80 busy and 20 queued, further submissions are rejected.
		apiSendExecutor.setCorePoolSize(30);
		apiSendExecutor.setMaxPoolSize(80);
		apiSendExecutor.setQueueCapacity(20);
		return apiSendExecutor;
	}

	@Bean
	@Qualifier("emailExecutor")
	public ThreadPoolTaskExecutor emailExecutor() {
		ThreadPoolTaskExecutor emailExecutor = new ThreadPoolTaskExecutor();
		// A small pool with a deep queue: extra threads beyond 2 start only once 400 tasks are
		// waiting, and the pool never exceeds 3 threads.
		emailExecutor.setCorePoolSize(2);
		emailExecutor.setMaxPoolSize(3);
		emailExecutor.setQueueCapacity(400);
		return emailExecutor;
	}

	@Bean
	@Qualifier("intercomExecutor")
	public ThreadPoolTaskExecutor intercomExecutor() {
		ThreadPoolTaskExecutor intercomExecutor = new ThreadPoolTaskExecutor();
		// One core thread: a second thread starts only after 1000 tasks are queued, and the pool
		// grows up to 10.
		intercomExecutor.setCorePoolSize(1);
		intercomExecutor.setMaxPoolSize(10);
		intercomExecutor.setQueueCapacity(1000);
		return intercomExecutor;
	}

	@Bean
	protected MBeanExporter mbeanExporter(){
		MBeanExporter exporter = new MBeanExporter();		
		Map<String,Object> beans = new HashMap<String,Object>();
		// The keys are JMX ObjectName strings, and the values come from the autowired fields.
		beans.put("com.calvitra:type=API,name=APIExecutor", execService);
		beans.put("com.calvitra:name=ScanService", scanServiceManager);		
		exporter.setBeans(beans);
		// IGNORE_EXISTING skips a name that is already registered in the MBean server instead of
		// failing bean creation.
		exporter.setRegistrationPolicy(RegistrationPolicy.IGNORE_EXISTING);
		return exporter;
	}

	@Bean
	public MultipartResolver multipartResolver() {
		return new StandardServletMultipartResolver();
	}

	// Runs on every ContextRefreshedEvent the context receives, so queued scans are cleared each
	// time and not only on the first start.
	@EventListener(ContextRefreshedEvent.class)
	void contextRefreshedEvent() {
		LOGGER.info("Cleaning up Queued scans on App startup");
		scanStore.deleteQueuedScans();
	}
}
