/**
 * Declares the dashboards module; it needs desktop graphics, Guice injection and JSON support, and
 * opens its main package only to the listed injection, JSON and Vert.x modules.
 */
module za.co.pelbeto.dashboards {
    requires java.desktop;
    requires static lombok;

    requires com.guicedee.guicedinjection;
    requires com.guicedee.jsonrepresentation;

    requires za.co.pelbeto.constants;

    exports za.co.pelbeto.dashboards to com.guicedee.guicedinjection,com.fasterxml.jackson.databind,com.google.guice,com.guicedee.vertx;
    
    opens za.co.pelbeto.dashboards to com.guicedee.guicedinjection,com.fasterxml.jackson.databind,com.google.guice,com.guicedee.vertx;

    // Registers a scan-inclusion provider so that classpath scanning covers this module.
    provides com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions with za.co.pelbeto.dashboards.implementations.DashboardsScanModule;
}
