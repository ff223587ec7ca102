package za.co.pelbeto.constants.actions;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A message from the server: the farm, packing shed and packing session it is for, and its data.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UWEServerMessage {
  private String farmId;
  private String packshedId;
  private String packingSessionId;
  /**
   * This starts as an empty map, so a message built in code can have data put into it straight
   * away.
   */
  private Map<String, Object> data = new HashMap<>();
}
