package za.co.pelbeto.config;

import com.guicedee.client.Environment;

/**
 * This system's own ids, read from the settings FARM_ID, PACKSHED_ID and PACKING_SESSION_ID.
 */
public interface IUWESystem {

  /**
   * Returns this system's farm id.
   *
   * @return The farm id, or null when unset.
   */
  default String getSystemFarmId() {
    // Each getter falls back to null, so callers must handle an unset id. The stop-all listener
    // builds its default message from these ids.
    return Environment.getSystemPropertyOrEnvironment("FARM_ID", null);
  }

  /**
   * Returns this system's packing shed id.
   *
   * @return The packing shed id, or null when unset.
   */
  default String getSystemPackingShedId() {
    return Environment.getSystemPropertyOrEnvironment("PACKSHED_ID", null);
  }

  /**
   * Returns this system's packing session id.
   *
   * @return The packing session id, or null when unset.
   */
  default String getSystemPackingSessionId() {
    return Environment.getSystemPropertyOrEnvironment("PACKING_SESSION_ID", null);
  }
}
