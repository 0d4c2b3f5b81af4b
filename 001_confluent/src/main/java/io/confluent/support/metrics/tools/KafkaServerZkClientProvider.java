/*
 * Exposes a Kafka broker's ZooKeeper client through the ZkClientProvider interface.
 */
package io.confluent.support.metrics.tools;

import io.confluent.support.metrics.common.kafka.ZkClientProvider;

import kafka.server.KafkaServer;
import kafka.zk.KafkaZkClient;

public class KafkaServerZkClientProvider implements ZkClientProvider {

  private KafkaServer kafkaServer;

  public KafkaServerZkClientProvider(KafkaServer kafkaServer) {
    this.kafkaServer = kafkaServer;
  }

  @Override
  public KafkaZkClient zkClient() {
    // The broker is asked on every call rather than cached, and a null broker yields null.
    return kafkaServer != null ? kafkaServer.zkClient() : null;
  }
}
