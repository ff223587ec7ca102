package za.co.pelbeto.constants.actions;

/**
 * The actions that a farm update carries.
 */
public enum FarmAction {
  /**
   * The monitors of a system were detected and are to be configured.
   */
  AddConfiguredMonitorFarmAction
}
