package com.guicedee.guicedinjection;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.guicedee.client.Environment;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.log4j.Log4j2;

/**
 * Stand-in for GuicedEE's context: sets the root log level from the setting log4j.level, scans the registered modules, starts the clustered event bus
 * (Hazelcast, settings in cluster.xml), builds the Guice injector and registers every
 * {@link VertxEventDefinition} method as an event-bus consumer.
 */
@Log4j2
@Getter
public class GuiceContext {

  private static final GuiceContext INSTANCE = new GuiceContext();

  private final ScanConfig config = new ScanConfig();
  private final Set<String> modules = new LinkedHashSet<>();
  private Injector injector;

  /**
   * Returns the one context.
   *
   * @return The context.
   */
  public static GuiceContext instance() {
    return INSTANCE;
  }

  /**
   * Scans, starts the clustered Vert.x, builds the injector and registers the consumers, returning
   * once every consumer is registered.
   *
   * @return The injector.
   */
  public Injector inject() {
    Configurator.setRootLevel(Level.toLevel(Environment.getSystemPropertyOrEnvironment("log4j.level", "ERROR")));
    ServiceLoader.load(IGuiceScanModuleInclusions.class).forEach(inclusion -> modules.addAll(inclusion.includeModules()));
    ClassGraph graph = new ClassGraph().acceptModules(modules.toArray(new String[0]));
    if (config.fieldInfo) {
      graph.enableFieldInfo();
    }
    if (config.fieldScanning) {
      graph.ignoreFieldVisibility();
    }
    if (config.methodInfo) {
      graph.enableMethodInfo();
    }
    if (config.ignoreMethodVisibility) {
      graph.ignoreMethodVisibility();
    }
    if (config.annotationScanning) {
      graph.enableAnnotationInfo();
    }
    List<Method> events = new ArrayList<>();
    List<Field> fields = new ArrayList<>();
    if (config.classpathScanning) {
      try (ScanResult scan = graph.scan()) {
        scan.getClassesWithMethodAnnotation(VertxEventDefinition.class).forEach(found -> found.getDeclaredMethodInfo()
          .filter(method -> method.hasAnnotation(VertxEventDefinition.class))
          .forEach(method -> events.add(method.loadClassAndGetMethod())));
        scan.getClassesWithFieldAnnotation(Named.class).forEach(found -> found.getDeclaredFieldInfo()
          .filter(field -> field.hasAnnotation(Named.class))
          .forEach(field -> fields.add(field.loadClassAndGetField())));
      }
    }
    Vertx vertx = Vertx.builder().withClusterManager(new HazelcastClusterManager()).buildClustered().await();
    injector = Guice.createInjector(binder -> {
      binder.bind(Vertx.class).toInstance(vertx);
      for (Field field : fields) {
        if (field.getType() == VertxEventPublisher.class) {
          String address = field.getAnnotation(Named.class).value();
          binder.bind((Key<Object>) Key.get(field.getGenericType(), Names.named(address)))
            .toInstance(new VertxEventPublisher<>(vertx, address));
        }
      }
    });
    for (Method method : events) {
      register(vertx, method);
    }
    return injector;
  }

  /**
   * Registers a consumer at the method's address that turns the JSON body into the method's
   * message type, hands it on and subscribes to the Uni returned.
   *
   * @param vertx The clustered Vert.x.
   * @param method The annotated method.
   */
  private void register(Vertx vertx, Method method) {
    String address = method.getAnnotation(VertxEventDefinition.class).value();
    Object listener = injector.getInstance(method.getDeclaringClass());
    ObjectMapper mapper = IJsonRepresentation.getObjectMapper();
    JavaType bodyType = mapper.constructType(
      ((ParameterizedType) method.getGenericParameterTypes()[0]).getActualTypeArguments()[0]);
    vertx.eventBus().consumer(address, (Message<Object> message) -> {
      try {
        Object body = message.body() == null ? null : mapper.readValue(message.body().toString(), bodyType);
        Object typed = Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[] {Message.class},
          (proxy, called, args) -> called.getName().equals("body") ? body : called.invoke(message, args));
        ((Uni<?>) method.invoke(listener, typed)).subscribe().with(item -> { }, error -> { });
      } catch (Exception e) {
        log.error("{} could not take a message", address, e);
        message.fail(500, address + " - " + e);
      }
    }).completion().await();
    log.info("Registered {} on the event bus", address);
  }

  /**
   * The scan options, set before {@link #inject()}.
   */
  @Setter
  @Accessors(chain = true)
  public static class ScanConfig {
    private boolean fieldInfo;
    private boolean methodInfo;
    private boolean fieldScanning;
    private boolean ignoreMethodVisibility;
    private boolean annotationScanning;
    private boolean classpathScanning;
  }
}
