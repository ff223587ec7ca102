package za.co.pelbeto.constants.actions;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * An action for a farm, carrying the server message that it was built from.
 *
 * @param <T> The kind of action.
 */
@Getter
@RequiredArgsConstructor
public class FarmIdentifiableAction<T> {
  /**
   * The message is fixed at construction. Only the farm action can be changed later.
   */
  private final UWEServerMessage message;
  @Setter
  private FarmAction farmAction;
}
