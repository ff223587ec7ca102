package za.co.pelbeto.dashboards;

import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Listens for dashboard preview actions.
 * Responsible for starting a preview dashboard process on a specified physical monitor.
 */
@Log4j2
public class DashboardPreviewListener extends DefaultDashboardsListener {

  /**
   * Handles incoming preview dashboard events.
   *
   * @param msg The incoming event message.
   * @return A Uni that completes when the operation is done.
   */
  @VertxEventDefinition("PreviewDashboardListener")
  public Uni<Void> handlePreviewDashboardListener(Message<UWEServerMessage> msg) {
    var serverMessage = msg.body();
    log.debug("Processing dashboard preview request for farm: {}", serverMessage != null ? serverMessage.getFarmId() : null);
    
    // The reply or failure is sent only after consume has finished, so callers learn whether
    // Chrome was launched.
    return processMessage(serverMessage)
      .onItem().invoke(() -> {
        log.debug("Successfully started dashboard preview");
        msg.reply("success");
      })
      .onFailure().invoke(err -> {
        log.error("Failed to start dashboard preview", err);
        // The error code is always 500, and the failure text carries the listener name so the
        // caller can tell which handler failed.
        msg.fail(500, "PreviewDashboardListener - " + err.getMessage());
      });
  }

  /**
   * Consumes the preview dashboard message and starts the process.
   *
   * @param message The server message instruction.
   * @throws Exception If process creation fails.
   */
  @Override
  public void consume(UWEServerMessage message) throws Exception {
    log.debug("Starting dashboard preview process creation");
    try {
      var config = parsePreviewConfiguration(message);
      startPreviewProcess(config);
      log.debug("Successfully started dashboard preview for monitor: {}", config.monitorNumber);
    } catch (Exception e) {
      log.error("Failed to start dashboard preview process", e);
      throw e;
    }
  }

  /**
   * Parses the configuration for the dashboard preview.
   *
   * @param message The message containing configuration data.
   * @return The parsed configuration.
   * @throws Exception If parsing fails.
   */
  private DashboardPreviewConfiguration parsePreviewConfiguration(UWEServerMessage message) throws Exception {
    log.trace("Parsing dashboard preview configuration from message");
    try {
      // monitorNumber and monitor must both be present in the data. A missing key gives a
      // NullPointerException, which the catch below wraps.
      int monitorNumber = Integer.parseInt(message.getData().get("monitorNumber").toString());
      String monitorData = message.getData().get("monitor").toString();
      // The monitor field holds a JSON string, not a nested map, so it is parsed again here.
      Map<String, Object> monitor = IJsonRepresentation.getObjectMapper().readerFor(Map.class).readValue(monitorData);
      // Only the first slideshow entry is used. An empty list throws IndexOutOfBoundsException.
      var slide = (Map<String, Object>) ((List) monitor.get("slideshow")).get(0);

      var config = new DashboardPreviewConfiguration();
      config.monitorNumber = monitorNumber;
      config.monitor = monitor;
      config.monitorType = slide.get("type").toString();
      config.startStation = slide.get("startStation").toString();
      config.endStation = slide.get("endStation").toString();

      log.trace("Parsed preview configuration - monitor: {}, type: {}, stations: {}-{}", 
        config.monitorNumber, config.monitorType, config.startStation, config.endStation);
      return config;
    } catch (Exception e) {
      log.error("Failed to parse dashboard preview configuration", e);
      throw new Exception("Failed to parse dashboard preview configuration", e);
    }
  }

  /**
   * Starts the actual Chrome process for the preview.
   *
   * @param config Configuration settings for the preview.
   * @throws Exception If process creation fails.
   */
  private void startPreviewProcess(DashboardPreviewConfiguration config) throws Exception {
    log.trace("Starting dashboard preview process for monitor: {}", config.monitorNumber);
    try {
      // Each monitor number gets its own Chrome profile directory, so several windows run as
      // separate browser instances.
      String userDir = "--user-data-dir=c:/monitor" + config.monitorNumber;
      String previewUrl = buildPreviewUrl(config);

      log.trace("Starting Chrome preview process with URL: {}", previewUrl);
      log.trace("Chrome preview options: userDir={}", userDir);

      // The first argument is the monitor number, and the remaining strings are the command and
      // its Chrome arguments.
      new CreateProcessAsUser(config.monitorNumber,
        "chrome",
        null,
        userDir,
        previewUrl);

      log.debug("Successfully started dashboard preview for monitor: {}", config.monitorNumber);
    } catch (Exception e) {
      log.error("Failed to start dashboard preview process for monitor: {}", config.monitorNumber, e);
      throw e;
    }
  }

  /**
   * Builds the URL for the preview.
   *
   * @param config Configuration settings.
   * @return The constructed preview URL.
   */
  private String buildPreviewUrl(DashboardPreviewConfiguration config) {
    // The timestamp, for example 20240101093000, changes the URL on every launch.
    String timestamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(LocalDateTime.now());
    // The URL is wrapped in literal double quotes so it stays one argument on the command line.
    // Station values are URL-encoded because they come from message data.
    return "\"https://dashboards.example/monitor/"
      + config.monitorNumber
      + "/0"
      + "?dateTime=" + timestamp
      + "&monitorType=" + URLEncoder.encode(config.monitorType, StandardCharsets.UTF_8)
      + "&startStation=" + URLEncoder.encode(config.startStation, StandardCharsets.UTF_8)
      + "&endStation=" + URLEncoder.encode(config.endStation, StandardCharsets.UTF_8)
      + "\"";
  }

  /**
   * Configuration object for dashboard preview.
   */
  private static class DashboardPreviewConfiguration {
    int monitorNumber;
    Map<String, Object> monitor;
    String monitorType;
    String startStation;
    String endStation;
  }
}
