package com.guicedee.client;

import com.guicedee.guicedinjection.GuiceContext;

/**
 * Stand-in for GuicedEE's context entry point.
 */
public interface IGuiceContext {

  /**
   * Adds a module to those that the context scans.
   *
   * @param name The module's name.
   */
  static void registerModule(String name) {
    GuiceContext.instance().getModules().add(name);
  }
}
