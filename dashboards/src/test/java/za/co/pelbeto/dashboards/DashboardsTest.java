/*
 * Boots the dashboards service once through BootDashboards.main, takes its Vert.x from the
 * injector, and drives its listeners with JSON string bodies on the event bus. Each test checks
 * the reply, the command lines found in the CHROME_LOG file, or the entries in
 * CreateProcessAsUser.monitorProcesses. All tests share the one Vert.x, that file and that map, so
 * the tests that start dashboards use different monitor numbers. The remaining processes are
 * stopped after the last test.
 */
package za.co.pelbeto.dashboards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Boots the service as its main does and sends it JSON bodies on the event bus, as the server does.
 */
class DashboardsTest {

  /**
   * Path.of throws on a null string, so if the CHROME_LOG variable is unset the class cannot
   * initialise and no test runs.
   */
  private static final Path CHROME_LOG = Path.of(System.getenv("CHROME_LOG"));
  private static final ObjectMapper MAPPER = IJsonRepresentation.getObjectMapper();
  private static final String SLIDES = "\"slideshow\":[{\"type\":\"line 1\",\"startStation\":\"A & B\",\"endStation\":\"C\"}]";
  private static Vertx vertx;

  @BeforeAll
  static void boot() throws Exception {
    // The file is deleted only once, so lines from every test pile up in it; this is why launched
    // searches for a monitor number rather than reading the last line.
    Files.deleteIfExists(CHROME_LOG);
    BootDashboards.main(new String[0]);
    vertx = GuiceContext.instance().getInjector().getInstance(Vertx.class);
  }

  @AfterAll
  static void stopDashboards() {
    // A null body reaches the listener as a null message body.
    send("StopAllDashboardsListener", null);
  }

  /**
   * Sends a body and returns the reply, or the failure as "failed code: text".
   */
  private static Object send(String address, String body) {
    // The registered consumer answers a bad body with message.fail(500, "address - exception"),
    // and await throws that as a ReplyException.
    try {
      return vertx.eventBus().request(address, body).await().body();
    } catch (ReplyException e) {
      return "failed " + e.failureCode() + ": " + e.getMessage();
    }
  }

  /**
   * A body for a monitor, whose monitor field holds the given JSON as a string.
   */
  private static String body(int monitorNumber, String monitor) throws Exception {
    // The monitor JSON goes in as a string value, so Jackson escapes it and the listener must
    // parse it a second time.
    return MAPPER.writeValueAsString(Map.of("data", Map.of("monitorNumber", monitorNumber, "monitor", monitor)));
  }

  /**
   * Waits for the chrome stand-in to write a line holding the text, and returns it.
   */
  private static String launched(String text) throws Exception {
    // Polls 100 times with 100 ms pauses, which gives about ten seconds before failing.
    for (int tries = 0; tries < 100; tries++) {
      if (Files.exists(CHROME_LOG)) {
        for (String line : Files.readAllLines(CHROME_LOG)) {
          if (line.contains(text)) {
            return line;
          }
        }
      }
      Thread.sleep(100);
    }
    // fail always throws; its generic return type only lets it stand in a return.
    return fail("chrome was not launched with " + text);
  }

  @Test
  void startLaunchesKioskChromeAtTheMonitorPosition() throws Exception {
    assertEquals("success", send("StartDashboardListener", body(1, "{\"monitorStartXPosition\":1920.0," + SLIDES + "}")));
    String line = launched("monitor/1/0?dateTime=");
    // The expected X is one more than monitorStartXPosition: 1920.0 gives 1921.
    assertTrue(line.contains("--kiosk") && line.contains("--window-position=1921,0"), line);
    // The URL must be the last, quoted argument, with a 14-digit dateTime.
    assertTrue(line.matches(".* \"https://dashboards\\.example/monitor/1/0\\?dateTime=\\d{14}\""), line);
    assertTrue(CreateProcessAsUser.monitorProcesses.get(1).isAlive());
  }

  @Test
  void previewUrlCarriesTypeAndEncodedStations() throws Exception {
    assertEquals("success", send("PreviewDashboardListener", body(2, "{" + SLIDES + "}")));
    launched("monitor/2/0?dateTime=");
    // The closing quote makes endStation the last query parameter.
    launched("&monitorType=line+1&startStation=A+%26+B&endStation=C\"");
  }

  @Test
  void stopAllWithoutBodyEndsEveryTrackedProcess() throws Exception {
    send("StartDashboardListener", body(3, "{" + SLIDES + "}"));
    Process process = CreateProcessAsUser.monitorProcesses.get(3);
    assertEquals("success", send("StopAllDashboardsListener", null));
    // waitFor returns false on timeout, so the process must end within ten seconds.
    assertTrue(process.waitFor(10, TimeUnit.SECONDS));
    assertTrue(CreateProcessAsUser.monitorProcesses.isEmpty());
  }

  @Test
  void detectMonitorsPublishesTheScreensOnFarmUpdate() throws Exception {
    CompletableFuture<String> published = new CompletableFuture<>();
    // Awaiting the registration first means the publish cannot arrive before the consumer exists.
    vertx.eventBus().<String>consumer("FarmUpdate", message -> published.complete(message.body())).completion().await();
    // The first screen sits left of the origin, so its X is negative.
    GraphicsDevice[] screens = {screen("\\Display1", -1280, 1280), screen("\\Display2", 0, 1920)};
    try (MockedStatic<GraphicsEnvironment> graphics = mockStatic(GraphicsEnvironment.class)) {
      GraphicsEnvironment environment = mock(GraphicsEnvironment.class);
      when(environment.getScreenDevices()).thenReturn(screens);
      graphics.when(GraphicsEnvironment::getLocalGraphicsEnvironment).thenReturn(environment);
      // consume is called directly because the static mock only holds on this thread and only
      // inside this block.
      GuiceContext.instance().getInjector().getInstance(DetectMonitorsListener.class).consume(new UWEServerMessage());
    }
    JsonNode action = MAPPER.readTree(published.get(10, TimeUnit.SECONDS));
    assertEquals("AddConfiguredMonitorFarmAction", action.get("farmAction").asText());
    // monitorsList is itself a JSON string and needs parsing again.
    JsonNode monitors = MAPPER.readTree(action.get("message").get("data").get("monitorsList").asText()).get("monitors");
    assertEquals(-1280.0, monitors.get(0).get("monitorStartXPosition").asDouble());
    assertEquals(0.0, monitors.get(1).get("monitorStartXPosition").asDouble());
  }

  /**
   * A screen with the given AWT id, X position and width.
   */
  private static GraphicsDevice screen(String id, int x, int width) {
    // Deep stubs let the getDefaultConfiguration().getBounds() chain be stubbed in one line.
    GraphicsDevice device = mock(GraphicsDevice.class, RETURNS_DEEP_STUBS);
    when(device.getIDstring()).thenReturn(id);
    when(device.getDefaultConfiguration().getBounds()).thenReturn(new Rectangle(x, 0, width, 1080));
    return device;
  }

  @Test
  void badBodiesFailWith500AndTheServiceKeepsServing() throws Exception {
    // Only the prefix is checked, because the rest holds the exception's own text.
    String failure = "failed 500: StartDashboardListener - ";
    assertTrue(send("StartDashboardListener", "{\"data\":{\"monitor\":\"{}\"}}").toString().startsWith(failure));
    assertTrue(send("StartDashboardListener", body(4, "{\"slideshow\":[]}")).toString().startsWith(failure));
    assertTrue(send("DetectMonitorsListener", "{}").toString().startsWith("failed 500: DetectMonitorsListener - "));
    assertEquals("success", send("StopAllDashboardsListener", "{}"));
  }
}
