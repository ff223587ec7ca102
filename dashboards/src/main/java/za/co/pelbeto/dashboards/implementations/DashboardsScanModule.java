package za.co.pelbeto.dashboards.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import java.util.Set;

/**
 * Names this module for scanning, so that its listeners are found.
 */
public class DashboardsScanModule implements IGuiceScanModuleInclusions {

  /**
   * Names this module.
   *
   * @return The module name.
   */
  @Override
  public Set<String> includeModules() {
    // The name must match the module that holds the listeners, or they are not found.
    return Set.of("za.co.pelbeto.dashboards");
  }
}
