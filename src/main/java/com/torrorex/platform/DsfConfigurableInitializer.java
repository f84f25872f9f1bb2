/*
 * Gathers Logback configuration locations that exist as resources and, when the Spring context is
 * initialized, passes them with the application name to LogBackConfigLoader to be merged and
 * applied. Locations must be added before initialize runs, since only the list held at that moment
 * is used.
 */
package com.torrorex.platform;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;

public class DsfConfigurableInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {
    private static final Logger log = LoggerFactory.getLogger(DsfConfigurableInitializer.class);

    /**
     * Insertion order matters: when files define same-named elements, later entries replace
     * earlier ones during the merge.
     */
    private final List<String> logbackConfigs = Lists.newArrayList();

    private final ResourceLoader resourceLoader = new DefaultResourceLoader();

    private final String appName;

    public DsfConfigurableInitializer(String appName) {
        this.appName = appName;
    }

    public void addLogbackConfig(String location) {
        if (!Strings.isNullOrEmpty(location)) {
            log.info("load-logback-config=" + location);
            // A missing location is logged and skipped rather than failing startup; null or empty
            // locations are ignored without logging.
            if (resourceLoader.getResource(location).exists()) {
                logbackConfigs.add(location);
            } else {
                log.info("load-logback-config-not-found=" + location);
            }
        }
    }

    private void configLogback() {
        try {
            LogBackConfigLoader.load(logbackConfigs, false, appName);
        } catch (Exception e) {
            // Wrapped unchecked because initialize cannot throw the checked exceptions the loader
            // declares.
            throw new RuntimeException(e);
        }
    }

    public void initialize(ConfigurableApplicationContext applicationContext) {
        configLogback();
    }
}
