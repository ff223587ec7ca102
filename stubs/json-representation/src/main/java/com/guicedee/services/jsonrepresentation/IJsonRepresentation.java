package com.guicedee.services.jsonrepresentation;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for GuicedEE's JSON representation: hands out the one shared Jackson mapper.
 */
public interface IJsonRepresentation {

  /**
   * The mapper shared by every caller.
   */
  ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Returns the shared Jackson mapper.
   *
   * @return The object mapper.
   */
  static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }
}
