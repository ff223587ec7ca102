/**
 * Stand-in for the GuicedEE injection and Vert.x modules, which no registry here serves. It scans
 * the registered modules, starts the clustered Vert.x event bus and builds the Guice injector.
 */
module com.guicedee.guicedinjection {
  requires transitive com.guicedee.jsonrepresentation;
  requires transitive com.google.guice;
  requires transitive io.vertx.core;
  requires transitive io.smallrye.mutiny;
  requires transitive org.apache.logging.log4j;
  requires io.vertx.clustermanager.hazelcast;
  requires io.github.classgraph;
  requires jakarta.inject;
  requires java.sql;
  requires org.apache.logging.log4j.core;
  requires org.apache.logging.log4j.jul;
  requires static lombok;

  exports com.guicedee.client;
  exports com.guicedee.guicedinjection;
  exports com.guicedee.guicedinjection.interfaces;
  exports com.guicedee.vertx;

  uses com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
}
