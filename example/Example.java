import com.torrorex.platform.DsfConfigurableInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Usage example: plays the host application's part. Arguments: the app name, then logback
 * locations, merged in the order given.
 */
public class Example {
    public static void main(String[] args) {
        DsfConfigurableInitializer initializer = new DsfConfigurableInitializer(args[0]);
        for (int i = 1; i < args.length; i++) {
            initializer.addLogbackConfig(args[i]);
        }
        GenericApplicationContext context = new GenericApplicationContext();
        // Spring's context loaders call initializers before refresh.
        initializer.initialize(context);
        context.refresh();
        Logger log = LoggerFactory.getLogger(Example.class);
        log.debug("debug line, shown because the second file lowers the root level");
        log.info("info line, in the second file's format");
        context.close();
    }
}
