package za.co.pelbeto.dashboards;

import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Listens for dashboard start actions.
 * Responsible for launching the Chrome dashboard processes on the system.
 */
@Log4j2
public class DashboardStartListener extends DefaultDashboardsListener {

  /**
   * Handles incoming start dashboard events.
   *
   * @param msg The incoming event message.
   * @return A Uni that completes when the operation is done.
   */
  @VertxEventDefinition("StartDashboardListener")
  public Uni<Void> handleStartDashboardListener(Message<UWEServerMessage> msg) {
    var serverMessage = msg.body();
    log.debug("Processing dashboard start request for farm: {}", serverMessage != null ? serverMessage.getFarmId() : null);
    
    return processMessage(serverMessage)
      .onItem().invoke(() -> {
        log.debug("Successfully started dashboard");
        msg.reply("success");
      })
      .onFailure().invoke(err -> {
        log.error("Failed to start dashboard", err);
        msg.fail(500, "StartDashboardListener - " + err.getMessage());
      });
  }

  /**
   * Consumes the start dashboard message and launches the necessary processes.
   *
   * @param message The server message instruction.
   * @throws Exception If process creation fails.
   */
  @Override
  public void consume(UWEServerMessage message) throws Exception {
    log.debug("Starting dashboard process creation");
    try {
      var config = parseDashboardConfiguration(message);
      startDashboardProcess(config);
      log.debug("Successfully started dashboard on monitor: {}", config.monitorNumber);
    } catch (Exception e) {
      log.error("Failed to start dashboard process", e);
      throw e;
    }
  }

  /**
   * Parses the raw message data to extract dashboard configuration.
   *
   * @param message The message containing monitor configuration.
   * @return A structured configuration object.
   * @throws Exception If parsing fails.
   */
  private DashboardConfiguration parseDashboardConfiguration(UWEServerMessage message) throws Exception {
    log.trace("Parsing dashboard configuration from message");
    try {
      int monitorNumber = Integer.parseInt(message.getData().get("monitorNumber").toString());
      String monitorData = message.getData().get("monitor").toString();
      // The monitor field holds a JSON string, not a nested map, so it is parsed again here.
      Map<String, Object> monitor = IJsonRepresentation.getObjectMapper().readerFor(Map.class).readValue(monitorData);
      // Only the first slideshow entry is read. An empty list throws, and the catch below wraps
      // the error.
      var slide = (Map<String, Object>) ((List) monitor.get("slideshow")).get(0);

      var config = new DashboardConfiguration();
      config.monitorNumber = monitorNumber;
      config.monitor = monitor;
      config.monitorType = slide.get("type").toString();
      config.startStation = slide.get("startStation").toString();
      config.endStation = slide.get("endStation").toString();

      log.trace("Parsed dashboard configuration - monitor: {}, type: {}, stations: {}-{}", 
        config.monitorNumber, config.monitorType, config.startStation, config.endStation);
      return config;
    } catch (Exception e) {
      log.error("Failed to parse dashboard configuration", e);
      throw new Exception("Failed to parse dashboard configuration", e);
    }
  }

  /**
   * Starts the actual Chrome process for the dashboard.
   *
   * @param config Configuration settings for the dashboard.
   * @throws Exception If process creation fails.
   */
  private void startDashboardProcess(DashboardConfiguration config) throws Exception {
    log.trace("Starting dashboard process for monitor: {}", config.monitorNumber);
    try {
      // The position is computed before the URL because both the window flag and the URL builder
      // take it.
      int startPosition = calculateMonitorPosition(config.monitor);

      // Only the X offset changes; Y is always 0, so monitors are assumed to be side by side.
      String windowPosition = "--window-position=" + startPosition + ",0";
      // Each monitor number has its own profile directory. Without it, Chrome would reuse the
      // running instance and ignore the position flags.
      String userDir = "--user-data-dir=c:/PelbeTo2026/monitor" + config.monitorNumber;
      String kioskMode = "--kiosk";
      String newWindow = "--new-window";
      String fullScreen = "--fullscreen";
      String dashboardUrl = buildDashboardUrl(config, startPosition);

      log.trace("Starting Chrome process with URL: {}", dashboardUrl);
      log.trace("Chrome options: userDir={}, position={}", userDir, windowPosition);

      new CreateProcessAsUser(config.monitorNumber,
        "chrome",
        null,
        userDir,
        kioskMode,
        newWindow,
        fullScreen,
        windowPosition,
        dashboardUrl);

      log.debug("Successfully started monitor {} at position {}", config.monitorNumber, startPosition);
    } catch (Exception e) {
      log.error("Failed to start dashboard process for monitor: {}", config.monitorNumber, e);
      throw e;
    }
  }

  /**
   * Calculates the X position of the monitor for window placement.
   *
   * @param monitor Monitor details map.
   * @return The X coordinate.
   */
  private int calculateMonitorPosition(Map<String, Object> monitor) {
    // JSON numbers arrive as Double, for example 1920.0. They are turned into Integer in the map
    // so the cast below works. This changes the caller's map.
    if (monitor.get("monitorStartXPosition") instanceof Double) {
      monitor.put("monitorStartXPosition", ((Double) monitor.get("monitorStartXPosition")).intValue());
    }
    // A missing start position counts as 0. Any other type, such as Long, fails the Integer cast.
    int startPosition = monitor.get("monitorStartXPosition") == null
      ? 0
      : ((Integer) monitor.get("monitorStartXPosition")).intValue();
    // One pixel is added, so for example 1920 becomes 1921, which places the window inside the
    // target monitor and not on its left edge.
    return startPosition + 1;
  }

  /**
   * Constructs the URL for the dashboard.
   *
   * @param config Configuration settings.
   * @param startPosition Calculated X position (not used in the URL).
   * @return The constructed dashboard URL.
   */
  private String buildDashboardUrl(DashboardConfiguration config, int startPosition) {
    String timestamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
    // The URL is quoted so it stays one command-line argument. Unlike the preview, it has no type
    // or station parameters.
    return "\"https://dashboards.example/monitor/"
      + config.monitorNumber
      + "/0"
      + "?dateTime=" + timestamp
      + "\"";
  }

  /**
   * Configuration object for a dashboard instance.
   */
  private static class DashboardConfiguration {
    int monitorNumber;
    Map<String, Object> monitor;
    String monitorType;
    String startStation;
    String endStation;
  }
}
