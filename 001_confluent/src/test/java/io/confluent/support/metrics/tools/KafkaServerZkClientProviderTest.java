/*
 * Runs a ZooKeeper server and one Kafka broker in process around each test, both on free ports
 * under a temporary directory. The test then expects KafkaServerZkClientProvider to return the
 * running broker's own ZooKeeper client, whose broker list holds only id 7. Given a null server,
 * it expects a null client.
 */
package io.confluent.support.metrics.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;

public class KafkaServerZkClientProviderTest {
  @TempDir
  Path tempDir;

  private ZooKeeperServer zooKeeper;
  private NIOServerCnxnFactory connectionFactory;
  private KafkaServer kafkaServer;

  @BeforeEach
  public void setUp() throws Exception {
    File zkDir = tempDir.resolve("zk").toFile();
    // Snapshots and transaction logs share zkDir; the tick time is 500 ms.
    zooKeeper = new ZooKeeperServer(zkDir, zkDir, 500);
    connectionFactory = new NIOServerCnxnFactory();
    // Port 0 binds a free port, and at most 10 client connections are allowed.
    connectionFactory.configure(new InetSocketAddress("localhost", 0), 10);
    connectionFactory.startup(zooKeeper);

    Properties props = new Properties();
    props.put("broker.id", "7");
    // getLocalPort returns the port actually bound, so the broker finds ZooKeeper even though port
    // 0 was requested.
    props.put("zookeeper.connect", "localhost:" + connectionFactory.getLocalPort());
    props.put("log.dirs", tempDir.resolve("logs").toString());
    props.put("listeners", "PLAINTEXT://localhost:0");
    // One broker cannot meet the default replication factor of 3 for the offsets topic.
    props.put("offsets.topic.replication.factor", "1");
    kafkaServer = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.empty(), false);
    kafkaServer.startup();
  }

  @AfterEach
  public void tearDown() {
    // The broker stops and is awaited before ZooKeeper goes down, since the broker talks to
    // ZooKeeper while shutting down.
    kafkaServer.shutdown();
    kafkaServer.awaitShutdown();
    connectionFactory.shutdown();
    zooKeeper.shutdown();
  }

  @Test
  public void zkClientIsTheRunningBrokersClient() {
    // Broker 7 is the only one registered, so the sorted id list, converted from Scala, is [7].
    assertEquals(List.of(7), CollectionConverters.asJava(
        new KafkaServerZkClientProvider(kafkaServer).zkClient().getSortedBrokerList()));
    assertNull(new KafkaServerZkClientProvider(null).zkClient());
  }
}
