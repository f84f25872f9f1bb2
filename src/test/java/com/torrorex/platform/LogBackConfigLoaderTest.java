/*
 * Tests LogBackConfigLoader's two steps: merging logback files into one XML string, and loading a
 * configuration into logback. The merge tests check element order, added properties, the debug
 * flag, failure on a missing location and that external entities stay unexpanded. The load tests
 * check that each load replaces the previous configuration. Logback's root logger is global, so
 * every test sees what earlier loads left behind. FILES and assertMergedConfigApplied are also
 * used by DsfConfigurableInitializerTest.
 */
package com.torrorex.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.read.ListAppender;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class LogBackConfigLoaderTest {
    /**
     * Order matters, because the second file sets the root level and the FILE appender that the
     * checks expect.
     */
    static final List<String> FILES = ImmutableList.of("classpath:merge-first.xml", "classpath:merge-second.xml");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The cast to logback's Logger gives access to the level and the appenders, and it only works
     * when logback is the SLF4J binding.
     */
    static Logger root() {
        return (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
    }

    /** The second file's FILE appender is on root at DEBUG, and a debug event reaches it. */
    static void assertMergedConfigApplied() {
        assertEquals(Level.DEBUG, root().getLevel());
        ListAppender<?> appender = (ListAppender<?>) root().getAppender("FILE");
        // The event on logger "any" reaches root's appender through additivity. A count of exactly
        // one shows the appender is new from this load.
        LoggerFactory.getLogger("any").debug("merged");
        assertEquals(1, appender.list.size());
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(Charsets.UTF_8));
    }

    @Test
    public void mergeFollowsTheDocumentedRules() throws Exception {
        Element merged = DocumentHelper.parseText(LogBackConfigLoader.mergeLogbackConfigurationString(FILES, false, "app"))
                .getRootElement();
        List<Element> elements = merged.elements();
        List<String> order = Lists.newArrayList();
        for (Element element : elements) {
            // Each element becomes a key of its lowercased name plus its name attribute, or its
            // key attribute for timestamps. Root has neither, so it becomes "root:null".
            order.add(element.getName().toLowerCase() + ":" + element.attributeValue("name", element.attributeValue("key")));
        }
        // Properties come first, then timestamps, appenders, loggers and root last. PROCESS_ID
        // heads the list although the merge is only given the app name.
        assertEquals(ImmutableList.of("property:PROCESS_ID", "property:APP_NAME", "property:LEVEL", "timestamp:FIRST",
                "timestamp:SECOND", "appender:FILE", "appender:CONSOLE", "logger:first", "root:null"), order);
        assertEquals(ManagementFactory.getRuntimeMXBean().getName(), elements.get(0).attributeValue("value"));
        // APP_NAME holds "fromFile", not the "app" that was passed in.
        assertEquals("fromFile", elements.get(1).attributeValue("value"));
        assertEquals("DEBUG", elements.get(2).attributeValue("value"));
        assertEquals("ch.qos.logback.core.read.ListAppender", elements.get(5).attributeValue("class"));
        // Root's level stays as a placeholder, and logback resolves it from the LEVEL property
        // (DEBUG) at load time.
        assertEquals("${LEVEL}", elements.get(8).attributeValue("level"));
        assertNull(merged.attributeValue("debug"));

        String debug = LogBackConfigLoader.mergeLogbackConfigurationString(FILES, true, "app");
        assertEquals("true", DocumentHelper.parseText(debug).getRootElement().attributeValue("debug"));
    }

    @Test(expected = IOException.class)
    public void mergeFailsOnAMissingLocation() throws Exception {
        LogBackConfigLoader.mergeLogbackConfigurationString(ImmutableList.of("classpath:no-such.xml"), false, "app");
    }

    @Test
    public void mergeDoesNotExpandExternalEntities() throws Exception {
        File secret = folder.newFile("secret.txt");
        Files.asCharSink(secret, Charsets.UTF_8).write("SECRET");
        File config = folder.newFile("entity.xml");
        // The DOCTYPE declares an entity that points at the temporary secret file.
        Files.asCharSink(config, Charsets.UTF_8).write("<!DOCTYPE configuration [<!ENTITY ext SYSTEM \""
                + secret.toURI() + "\">]><configuration><contextName>&ext;</contextName></configuration>");
        String merged = LogBackConfigLoader.mergeLogbackConfigurationString(
                ImmutableList.of(config.toURI().toString()), false, "app");
        assertFalse(merged, merged.contains("SECRET"));
    }

    @Test
    public void loadStreamResetsEarlierConfiguration() {
        // %s and %1$s both take the first argument, so the appender name matches its ref.
        String config = "<configuration><appender name=\"%s\" class=\"ch.qos.logback.core.read.ListAppender\"/>"
                + "<root><appender-ref ref=\"%1$s\"/></root></configuration>";
        LogBackConfigLoader.load(stream(String.format(config, "A")));
        assertNotNull(root().getAppender("A"));
        LogBackConfigLoader.load(stream(String.format(config, "B")));
        // A second load removes appender A, so each load starts from an empty configuration.
        assertNull(root().getAppender("A"));
        assertNotNull(root().getAppender("B"));
    }

    @Test(expected = RuntimeException.class)
    public void loadStreamRejectsMalformedXml() {
        // The root element is never closed, so parsing fails.
        LogBackConfigLoader.load(stream("<configuration>"));
    }

    @Test
    public void loadListAppliesTheMergedConfiguration() throws Exception {
        // The list overload merges FILES and then loads the result in one call.
        LogBackConfigLoader.load(FILES, false, "app");
        assertMergedConfigApplied();
    }
}
