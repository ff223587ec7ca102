/*
 * Starts the dashboards service. It sets logging and HTTP/HTTPS switches as system properties,
 * registers this module for scanning, and can wait a configured number of seconds. It then turns
 * on field, method, annotation and classpath scanning before building the injection context.
 */
package za.co.pelbeto.dashboards;

import com.guicedee.client.Environment;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;

import java.util.concurrent.TimeUnit;

public class BootDashboards {
    public static void main(String[] args) {
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        System.setProperty("vertx.logger-delegate-factory-class-name", "io.vertx.core.logging.Log4j2LogDelegateFactory");
        System.setProperty("log4j.level", "INFO");
        System.setProperty("hazelcast.metrics.enabled", "false");
        System.setProperty("HTTP_ENABLED","false");
        System.setProperty("HTTPS_ENABLED","false");
        IGuiceContext.registerModule("za.co.pelbeto.dashboards");
        // Any startupDelay other than the exact text 0 triggers the wait; a non-numeric value
        // makes parseLong throw NumberFormatException.
        if(!Environment.getSystemPropertyOrEnvironment("startupDelay","0").equalsIgnoreCase("0"))
        {
            System.out.println("Found delayed startup, delaying for " + Environment.getSystemPropertyOrEnvironment("startupDelay","0") + " seconds");
            try {
                TimeUnit.SECONDS.sleep(Long.parseLong(Environment.getSystemPropertyOrEnvironment("startupDelay","0")));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            System.out.println("Continuing startup");
        }
        GuiceContext.instance()
                .getConfig()
                .setFieldInfo(true)
                .setMethodInfo(true)
                .setFieldScanning(true)
                .setIgnoreMethodVisibility(true)
                .setAnnotationScanning(true)
                .setClasspathScanning(true);
        // The config is set before inject so that the context is built with these scanning
        // options.
        GuiceContext.instance().inject();
    }
}
