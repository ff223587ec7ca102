package za.co.pelbeto.dashboards;

import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Listens for actions to stop all active dashboards.
 * Ensures that all monitor processes and related applications are terminated.
 */
@Log4j2
public class DashboardStopAllListener extends DefaultDashboardsListener {

  /**
   * Handles incoming stop all dashboards events.
   *
   * @param msg The incoming event message.
   * @return A Uni that completes when the operation is done.
   */
  @VertxEventDefinition("StopAllDashboardsListener")
  public Uni<Void> handleStopAllDashboardsListener(Message<UWEServerMessage> msg) {
    // A missing body falls back to this system's farm and packing shed ids, so stop-all still
    // runs.
    UWEServerMessage serverMessage = msg != null ? msg.body() : null;
    if (serverMessage == null) {
      log.warn("StopAllDashboardsListener invoked without a server message body. Proceeding with defaults.");
      serverMessage = new UWEServerMessage()
        .setFarmId(getSystemFarmId())
        .setPackshedId(getSystemPackingShedId());
    }
    Object farmId = serverMessage.getFarmId();
    log.debug("Processing dashboard stop all request{}", farmId != null ? " for farm: " + farmId : " (no farm id provided)");
    
    return processMessage(serverMessage)
      .onItem().invoke(() -> {
        log.debug("Successfully stopped all dashboards");
        // If msg itself was null, this reply throws inside the callback.
        msg.reply("success");
      })
      .onFailure().invoke(err -> {
        log.error("Failed to stop all dashboards", err);
        msg.fail(500, "StopAllDashboardsListener - " + err.getMessage());
      });
  }

  /**
   * Consumes the stop all message and terminates all dashboard processes.
   *
   * @param message The server message instruction.
   * @throws Exception If termination fails.
   */
  @Override
  public void consume(UWEServerMessage message) throws Exception {
    log.debug("Starting dashboard process termination");
    try {
      // Tracked processes are killed first. The Chrome sweep then catches any browsers not in the
      // map.
      stopMonitorProcesses();
      stopChromeBrowsers();
      log.debug("Successfully stopped all dashboard processes");
    } catch (Exception e) {
      log.error("Failed to stop dashboard processes", e);
      throw e;
    }
  }

  /**
   * Stops all monitor processes managed by the application.
   */
  private void stopMonitorProcesses() {
    log.trace("Stopping monitor processes");
    int stoppedCount = 0;
    int alreadyTerminatedCount = 0;

    // Processes that have already exited are only counted. The map is cleared either way, so later
    // starts begin empty.
    for (var entry : CreateProcessAsUser.monitorProcesses.entrySet()) {
      var monitorId = entry.getKey();
      var process = entry.getValue();

      if (process.isAlive()) {
        log.trace("Terminating monitor process: {}", monitorId);
        process.destroyForcibly();
        stoppedCount++;
      } else {
        alreadyTerminatedCount++;
      }
    }
    CreateProcessAsUser.monitorProcesses.clear();
    log.debug("Monitor process cleanup completed - stopped: {}, already terminated: {}",
      stoppedCount, alreadyTerminatedCount);
  }

  /**
   * Executes a command to stop all Chrome browser processes.
   */
  private void stopChromeBrowsers() {
    log.trace("Stopping Chrome browser processes");
    try {
      // Every process named Chrome is stopped, including ones this service did not start. The
      // command runs through cmd start, so it does not wait for completion.
      String executionCommand = "start PowerShell.exe -Command \"get-process -name Chrome | stop-process\"";
      log.trace("Executing Chrome termination command: {}", executionCommand);
      Runtime.getRuntime().exec(new String[]{"cmd", "/c", executionCommand});
      log.debug("Chrome browser termination command executed successfully");
    } catch (IOException e) {
      log.error("Failed to execute Chrome browser termination command", e);
    }
  }
}
