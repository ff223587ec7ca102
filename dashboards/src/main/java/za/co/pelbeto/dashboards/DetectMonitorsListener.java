package za.co.pelbeto.dashboards;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.FarmAction;
import za.co.pelbeto.constants.actions.FarmIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Listens for monitor detection instructions.
 * Discovers active system monitors and updates the application configuration.
 */
@Log4j2
public class DetectMonitorsListener extends DefaultDashboardsListener {

  /**
   * Publisher for farm update events.
   */
  @Inject
  @Named("FarmUpdate")
  private VertxEventPublisher<FarmIdentifiableAction<?>> farmUpdatePublisher;

  /**
   * Handles the monitor detection event.
   *
   * @param msg The incoming event message.
   * @return A Uni that completes when the operation is done.
   */
  @VertxEventDefinition("DetectMonitorsListener")
  public Uni<Void> handleDetectMonitorsListener(Message<UWEServerMessage> msg) {
    var serverMessage = msg.body();
    log.debug("Processing monitor detection for farm: {}", serverMessage != null ? serverMessage.getFarmId() : null);
    
    return processMessage(serverMessage)
      .onItem().invoke(() -> {
        log.debug("Successfully processed monitor detection");
        msg.reply("success");
      })
      .onFailure().invoke(err -> {
        log.error("Failed to process monitor detection", err);
        msg.fail(500, "DetectMonitorsListener - " + err.getMessage());
      });
  }

  /**
   * Executes the monitor detection logic.
   *
   * @param message The server message instruction.
   * @throws Exception If detection fails.
   */
  @Override
  public void consume(UWEServerMessage message) throws Exception {
    log.debug("Starting monitor detection and configuration");
    try {
      var monitorsList = detectSystemMonitors();
      publishMonitorConfiguration(message, monitorsList);
      log.debug("Successfully detected and configured {} monitors", monitorsList.size());
    } catch (Exception e) {
      log.error("Failed to detect monitors", e);
      throw e;
    }
  }

  /**
   * Detects available graphics monitors using Java AWT.
   *
   * @return List of monitor configurations.
   */
  private List<Map<String, Object>> detectSystemMonitors() {
    log.trace("Detecting system graphics monitors");
    List<Map<String, Object>> monitorsList = new ArrayList<>();
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] screenDevices = ge.getScreenDevices();
    double currentX = 0;
    boolean realigned = false;
    for (GraphicsDevice screenDevice : screenDevices) {
      Rectangle bounds = screenDevice.getDefaultConfiguration().getBounds();
      log.trace("Screen found - {} / {}", screenDevice.getIDstring(), bounds);
      // The number is taken from AWT ids of the form "\Display<n>". Any other form makes parseInt
      // throw.
      int monitorNum = Integer.parseInt(screenDevice.getIDstring().replace("\\Display", ""));
      log.trace("Processing monitor: {}", monitorNum);
      
      // The first screen with a negative X sets the starting offset, so positions follow from the
      // leftmost screen.
      if (bounds.getX() < 0 && !realigned) {
        currentX = bounds.getX();
        realigned = true;
        log.trace("Detected negative monitor position, realigning to: {}", currentX);
      }

      Map<String, Object> monitor = createMonitorConfiguration(monitorNum, bounds, currentX);
      monitorsList.add(monitor);
      log.trace("Monitor added: {} / {} / {} / {}", monitorNum, currentX, bounds.getX(), bounds.getWidth());
      // Positions build up from widths in device order. Screens at 0 wide 1920, then 1920 wide
      // 1280, get start positions 0 and 1920.
      currentX += bounds.getWidth();
    }
    log.debug("Monitor detection completed - found {} monitors", monitorsList.size());
    return monitorsList;
  }

  /**
   * Creates a configuration map for a single monitor.
   *
   * @param monitorNum The monitor index.
   * @param bounds The monitor bounds.
   * @param currentX The calculated X position.
   * @return Map containing monitor data.
   */
  private Map<String, Object> createMonitorConfiguration(int monitorNum, Rectangle bounds, double currentX) {
    Map<String, Object> monitor = new HashMap<>();
    monitor.put("id", UUID.randomUUID().toString());
    monitor.put("monitorName", "Display " + monitorNum);
    monitor.put("monitorNumber", monitorNum);
    monitor.put("monitorXPosition", bounds.getX());
    // This value is stored as a double, which the start listener later converts to Integer.
    monitor.put("monitorStartXPosition", currentX);
    monitor.put("monitorXWidth", bounds.getWidth());
    return monitor;
  }

  /**
   * Publishes the detected monitor configuration.
   *
   * @param message The original message.
   * @param monitorsList The list of detected monitors.
   * @throws Exception If publishing fails.
   */
  private void publishMonitorConfiguration(UWEServerMessage message, List<Map<String, Object>> monitorsList) throws Exception {
    log.trace("Publishing monitor configuration to farm update system");
    try {
      ObjectMapper objectMapper = IJsonRepresentation.getObjectMapper();
      // The action is built from the same message object whose data gets monitorsList below.
      FarmIdentifiableAction<?> farmAction = new FarmIdentifiableAction<>(message);
      farmAction.setFarmAction(FarmAction.AddConfiguredMonitorFarmAction);

      // The list is wrapped in a JSON object with a "monitors" key and stored as a string. This
      // changes the incoming message's data map.
      String monitorsJson = "{\"monitors\" :" + objectMapper.writeValueAsString(monitorsList) + "}";
      message.getData().put("monitorsList", monitorsJson);

      log.trace("Sending monitor configuration to farm update publisher");
      farmUpdatePublisher.publish(farmAction);
      log.debug("Successfully published monitor configuration with {} monitors", monitorsList.size());
    } catch (Exception e) {
      log.error("Failed to publish monitor configuration", e);
      throw e;
    }
  }
}
