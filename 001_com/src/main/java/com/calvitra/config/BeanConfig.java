/*
 * Registers one PropertiesUtil instance as a Spring bean for injection elsewhere.
 */
package com.calvitra.config;

import com.calvitra.utils.PropertiesUtil;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class BeanConfig {

    @Bean
    PropertiesUtil propertiesUtil(){
        return new PropertiesUtil();
    }
}
