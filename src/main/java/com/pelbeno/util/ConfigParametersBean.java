/*
 * Loads /app.properties from the classpath once at startup and serves its values by key;
 * getProperty returns null for unset keys.
 */
package com.pelbeno.util;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class ConfigParametersBean {

    private final String PROPERTIES_FILE = "/app.properties";

    private Properties props = null;

    @PostConstruct
    public void init() throws IOException {

        Resource resource = new ClassPathResource(this.PROPERTIES_FILE);
        // A missing file makes loadProperties throw an IOException, which fails bean
        // initialisation; calling getProperty before init would hit a null props.
        this.props = PropertiesLoaderUtils.loadProperties(resource);

        if (props == null) {
            throw new IllegalStateException("Could not load application properties file ["+PROPERTIES_FILE+"]");
        }
    }

    /**
     * Accesses a property from the config. Returns null if the property is not set.
     * @param name
     * @return
     */
    public String getProperty(String name) {
        return this.props.getProperty(name);
    }
}
