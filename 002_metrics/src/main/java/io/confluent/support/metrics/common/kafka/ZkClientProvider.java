package io.confluent.support.metrics.common.kafka;

import kafka.zk.KafkaZkClient;

/**
 * Hands the metrics code the ZooKeeper client of a running broker.
 */
public interface ZkClientProvider {

  KafkaZkClient zkClient();
}
