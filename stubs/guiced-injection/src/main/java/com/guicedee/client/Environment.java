package com.guicedee.client;

/**
 * Stand-in for GuicedEE's settings reader.
 */
public class Environment {

  /**
   * Reads a setting from the system properties, else from the environment.
   *
   * @param name The setting's name.
   * @param defaultValue The value when the setting is in neither.
   * @return The setting's value.
   */
  public static String getSystemPropertyOrEnvironment(String name, String defaultValue) {
    String value = System.getProperty(name, System.getenv(name));
    return value != null ? value : defaultValue;
  }
}
