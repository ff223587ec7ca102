package za.co.pelbeto.uweserver;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the server that sends the dashboards service its jobs. It joins the same loopback
 * cluster (cluster.xml), prints what is published on FarmUpdate, sends the body read from standard
 * input (none when empty) to the address named as its one argument, prints the reply or the
 * failure, and exits.
 */
public class UWEServer {

  /**
   * Sends one job and prints its outcome.
   *
   * @param args The address to send to.
   * @throws IOException If standard input cannot be read.
   */
  public static void main(String[] args) throws IOException {
    String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).strip();
    Vertx vertx = Vertx.builder().withClusterManager(new HazelcastClusterManager()).buildClustered().await();
    vertx.eventBus().consumer("FarmUpdate", message -> System.out.println("FarmUpdate: " + message.body()))
      .completion().await();
    try {
      System.out.println(vertx.eventBus().request(args[0], body.isEmpty() ? null : body).await().body());
    } catch (ReplyException e) {
      System.out.println("failed " + e.failureCode() + ": " + e.getMessage());
    }
    vertx.close().await();
    System.exit(0);
  }
}
