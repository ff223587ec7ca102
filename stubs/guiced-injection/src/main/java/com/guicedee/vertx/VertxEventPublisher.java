package com.guicedee.vertx;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.Vertx;

import lombok.RequiredArgsConstructor;

/**
 * Stand-in for GuicedEE's event-bus publisher of one address.
 *
 * @param <T> The type of what is published.
 */
@RequiredArgsConstructor
public class VertxEventPublisher<T> {

  private final Vertx vertx;
  private final String address;

  /**
   * Publishes the object, as JSON, to every consumer of the address.
   *
   * @param message The object to publish.
   * @throws JsonProcessingException If the object cannot be written as JSON.
   */
  public void publish(T message) throws JsonProcessingException {
    vertx.eventBus().publish(address, IJsonRepresentation.getObjectMapper().writeValueAsString(message));
  }
}
