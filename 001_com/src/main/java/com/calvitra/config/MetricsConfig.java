/*
 * Supplies an in-memory SimpleMeterRegistry under the bean name documentRagMetric for injection by
 * that qualifier; its meters live only in process memory.
 */
package com.calvitra.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MetricsConfig {

    @Bean(name = "documentRagMetric")
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }
}
