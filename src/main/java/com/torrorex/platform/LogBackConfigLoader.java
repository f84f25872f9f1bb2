/*
 * Merges several Logback XML files into one configuration, then resets the live Logback context
 * and applies the merged result through Joran. Top-level elements are grouped by kind. Properties,
 * appenders and loggers are keyed by their name attribute, so a later file replaces an earlier
 * element with the same name. The last root element wins, and all other elements are kept. Default
 * PROCESS_ID and APP_NAME properties are seeded first, so any config file can override them.
 */
package com.torrorex.platform;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.dom.DOMDocument;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.SAXReader;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.SAXException;

public class LogBackConfigLoader {
    private static final String PROCESS_ID_KEY = "PROCESS_ID";
    private static final String APP_NAME_KEY = "APP_NAME";

    private static final String PROPERTY_KEY = "property";
    private static final String OTHER_KEY = "other";
    private static final String APPENDER_KEY = "appender";
    private static final String LOGGER_KEY = "logger";
    private static final String ROOT_KEY = "root";

    public static void load(InputStream inputStream) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(lc);
        // Resetting discards the current appenders and loggers, so the new configuration replaces
        // the old one instead of adding to it.
        lc.reset();
        try {
            configurator.doConfigure(inputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Status is printed only when configuration produced errors or warnings.
        StatusPrinter.printInCaseOfErrorsOrWarnings(lc);
    }

    public static String mergeLogbackConfigurationString(List<String> configPaths, boolean isDebug, String appName) throws IOException, DocumentException {
        ResourceLoader resourceLoader = new DefaultResourceLoader();
        DOMDocument document = new DOMDocument();
        Element configuration = new DOMElement("configuration");
        // With debug on, Logback prints its internal status while processing this configuration.
        if (isDebug) {
            configuration.addAttribute("debug", "true");
        }
        document.setRootElement(configuration);
        // LinkedHashMap keeps a replaced key in its first position. For example, if file A defines
        // appenders FILE then CONSOLE and file B redefines FILE, the output is B's FILE followed
        // by A's CONSOLE.
        Map<String, Node> nodeProperty = Maps.newLinkedHashMap();
        Map<String, Node> nodeAppender = Maps.newLinkedHashMap();
        Map<String, Node> nodeLogger = Maps.newLinkedHashMap();
        Node nodeRoot = null;
        List<Node> nodeOther = Lists.newArrayList();
        Map<String, String> defaults = setupLogbackProperties(appName);
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            DOMElement element = new DOMElement(PROPERTY_KEY);
            element.setAttribute("name", entry.getKey());
            element.setAttribute("value", entry.getValue());
            nodeProperty.put(entry.getKey(), element);
        }
        for (String configPath : configPaths) {
            SAXReader saxReader = new SAXReader();
            // do not resolve external entities in the merged config files
            try {
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                throw new DocumentException(e.getMessage(), e);
            }
            Document source;
            // The stream is closed after parsing; a missing resource fails here with an
            // IOException and aborts the whole merge.
            try (InputStream inputStream = resourceLoader.getResource(configPath).getInputStream()) {
                source = saxReader.read(inputStream);
            }
            // Each element is detached because dom4j will not add a node that still belongs to
            // another document.
            for (Element element : source.getRootElement().elements()) {
                if (element.getName().equalsIgnoreCase(PROPERTY_KEY)) {
                    // An element without a name attribute is keyed under null, so several unnamed
                    // elements of the same kind collapse to the last one.
                    nodeProperty.put(element.attributeValue("name"), element.detach());
                } else if (element.getName().equalsIgnoreCase(APPENDER_KEY)) {
                    nodeAppender.put(element.attributeValue("name"), element.detach());
                } else if (element.getName().equalsIgnoreCase(LOGGER_KEY)) {
                    nodeLogger.put(element.attributeValue("name"), element.detach());
                } else if (element.getName().equalsIgnoreCase(ROOT_KEY)) {
                    // Only the last root element read is kept, across all files.
                    nodeRoot = element.detach();
                } else {
                    nodeOther.add(element.detach());
                }
            }
        }

        // Properties are written first so that later appenders and loggers can reference their
        // values during Joran processing. Root is written last, after the appenders it may refer
        // to.
        addNodeToDocument(nodeProperty.values(), configuration);
        addNodeToDocument(nodeOther, configuration);
        addNodeToDocument(nodeAppender.values(), configuration);
        addNodeToDocument(nodeLogger.values(), configuration);
        if (nodeRoot != null) {
            configuration.add(nodeRoot);
        }
        return document.asXML();
    }

    private static void addNodeToDocument(Collection<Node> nodes, Element configuration) {
        if (nodes == null || nodes.size() <= 0) {
            return;
        }
        for (Node node : nodes) {
            configuration.add(node);
        }
    }

    private static Map<String, String> setupLogbackProperties(String appName) {
        Map<String, String> properties = Maps.newLinkedHashMap();
        // The JVM's runtime name is exposed to configs as the PROCESS_ID property.
        properties.put(PROCESS_ID_KEY, ManagementFactory.getRuntimeMXBean().getName());
        properties.put(APP_NAME_KEY, appName);
        return properties;
    }

    public static void load(List<String> logbackConfigs, boolean isDebug, String appName) throws Exception {
        String xmlContent = mergeLogbackConfigurationString(logbackConfigs, isDebug, appName);
        // The merged XML is encoded as UTF-8 bytes and parsed again by Joran.
        load(new ByteArrayInputStream(xmlContent.getBytes("utf-8")));
    }
}
