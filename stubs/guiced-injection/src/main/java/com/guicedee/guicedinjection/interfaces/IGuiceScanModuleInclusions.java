package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/**
 * Stand-in for GuicedEE's service that names modules to scan, found with the ServiceLoader.
 */
public interface IGuiceScanModuleInclusions {

  /**
   * Names the modules to scan.
   *
   * @return The module names.
   */
  Set<String> includeModules();
}
