/*
 * Tests that DsfConfigurableInitializer gathers logback locations and applies them in the order
 * added when initialize runs on a context, and that a broken file makes initialize fail. Its
 * success check is the shared assertion from LogBackConfigLoaderTest.
 */
package com.torrorex.platform;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class DsfConfigurableInitializerTest {
    @Test
    public void initializeAppliesCollectedFilesInCallOrder() {
        DsfConfigurableInitializer initializer = new DsfConfigurableInitializer("app");
        // A null, an empty and a missing location come first, and initialize must still succeed,
        // although merging a missing location directly throws IOException.
        initializer.addLogbackConfig(null);
        initializer.addLogbackConfig("");
        initializer.addLogbackConfig("classpath:no-such.xml");
        for (String location : LogBackConfigLoaderTest.FILES) {
            initializer.addLogbackConfig(location);
        }
        initializer.initialize(new GenericApplicationContext());
        LogBackConfigLoaderTest.assertMergedConfigApplied();
    }

    /**
     * The failure has to surface as an unchecked exception, because initialize declares no checked
     * ones.
     */
    @Test(expected = RuntimeException.class)
    public void initializeFailsOnABrokenFile() {
        DsfConfigurableInitializer initializer = new DsfConfigurableInitializer("app");
        initializer.addLogbackConfig("classpath:broken.xml");
        initializer.initialize(new GenericApplicationContext());
    }
}
