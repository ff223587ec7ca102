package za.co.pelbeto.dashboards;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Abstract base listener for dashboard events.
 * Provides common functionality for processing messages.
 */
@Log4j2
public abstract class DefaultDashboardsListener implements IUWESystem {

  /**
   * The message most recently passed to processing.
   */
  private UWEServerMessage serverMessage;

  /**
   * Processes an incoming server message and delegates to the concrete implementation.
   *
   * @param message The server message to process.
   * @return A Uni that completes when processing is done.
   */
  public Uni<Void> processMessage(UWEServerMessage message) {
    // A null message is replaced with one built from this system's session, shed and farm ids.
    this.serverMessage = message != null
      ? message
      : new UWEServerMessage()
          .setPackingSessionId(getSystemPackingSessionId())
          .setPackshedId(getSystemPackingShedId())
          .setFarmId(getSystemFarmId());
    if (message == null) {
      log.warn("processMessage invoked without a server message body. Proceeding with defaults.");
    }
    Object farmId = serverMessage.getFarmId();
    log.debug("Processing dashboard message{}", farmId != null ? " for farm: " + farmId : " (no farm id provided)");
    
    // The message is copied to a local so the deferred lambda uses this call's message, even if
    // another call replaces the field later.
    UWEServerMessage effectiveMessage = this.serverMessage;
    // consume runs inside the supplier, so nothing happens until the Uni is subscribed, and it
    // runs on the subscriber's thread.
    return Uni.createFrom().item(() -> {
          try {
            log.trace("Executing sequential consume method");
            consume(effectiveMessage);
            log.debug("Successfully consumed dashboard message");
            return null;
          } catch (Exception e) {
            log.error("Failed to consume dashboard message", e);
            // Checked exceptions are wrapped because the supplier cannot throw them. Callers see
            // the original as the cause.
            throw new RuntimeException("Cannot process dashboard message", e);
          }
        })
      .onItem().invoke(() -> {
        log.debug("Completed dashboard message processing");
      })
      .onFailure().invoke(err -> {
        log.error("Error during dashboard message processing", err);
      })
      .replaceWithVoid();
  }

  /**
   * Consumes the message.
   *
   * @param message The server message.
   * @throws Exception If any error occurs.
   */
  public abstract void consume(UWEServerMessage message) throws Exception;

  /**
   * Returns the message most recently passed to processing.
   *
   * @return The server message.
   */
  public UWEServerMessage getServerMessage() {
    return serverMessage;
  }
}
