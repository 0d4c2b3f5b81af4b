/*
 * Tests a store that reads allowed-network routes for this cluster's network from a topic and
 * drives connection shutdowns through a broker session. Each store is built on a mocked
 * KafkaBasedLog and MetadataCache through configureInternal, started with listener endpoints, and
 * then fed ConsumerRecords directly through consume. The tests check the resulting state, load(),
 * getLastSeenSequenceId and which network ids reach the session callback. setUp registers a
 * BrokerSession whose callback records each network id in disallowedNetworks, so a test can see
 * which networks the store cuts off. tearDown closes the default store, checks that the shared
 * mock log was stopped once, and removes the session.
 */
package io.confluent.kafka.traffic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.kafka.test.utils.KafkaTestUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.server.BrokerSession;
import kafka.server.KafkaConfig;
import kafka.server.MetadataCache;
import kafka.utils.MockTime;
import kafka.utils.TestUtils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.Endpoint;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.util.KafkaBasedLog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class TopicBasedTrafficNetworkIdRoutesStoreTest {

    /**
     * Topic handed to configureInternal; the default metadataCache mock reports it as existing, so
     * startup need not poll for it.
     */
    private static final String TOPIC = "_confluent-network_id_routes";
    /**
     * Ties every store built through createStoreWithMockLog to the BrokerSession registered in
     * setUp, so its credential callbacks land in disallowedNetworks.
     */
    private String sessionUuid;

    /**
     * Record keys are "networkId:pkcId"; testIgnoreBadMessages shows that keys whose network part
     * differs from this value are dropped.
     */
    private static final String CLUSTER_NETWORK_ID = "ne-uuid";
    private static final String PKC_ID = "pkc-uuid";

    private ObjectMapper objectMapper;
    private TopicBasedTrafficNetworkIdRoutesStore store;
    /**
     * Kept only so tearDown can close a store whose mocked log start may still be blocked.
     */
    private TopicBasedTrafficNetworkIdRoutesStore delayedStartStore;
    /**
     * Shared mock behind the default store; closeStore verifies stop() on this mock, so only that
     * store may use it.
     */
    private KafkaBasedLog<String, String> kafkaBasedLog;

    private MetadataCache metadataCache;

    /**
     * Filled by the session callback; tests clear it between steps to isolate which networks a
     * single record cut off.
     */
    private Set<String> disallowedNetworks;

    @BeforeEach
    public void setUp() throws Exception {
        disallowedNetworks = new HashSet<>();

        // A fresh id per test keeps sessions from different tests apart.
        sessionUuid = UUID.randomUUID().toString();

        objectMapper = new ObjectMapper();
        kafkaBasedLog = mock(KafkaBasedLog.class);

        metadataCache = mock(MetadataCache.class);
        when(metadataCache.contains(TOPIC)).thenReturn(true);

        // Started with one EXTERNAL_BACKCHANNEL endpoint and its start futures joined, so each
        // test begins with an already started store.
        store = createAndStartStoreWithMockLog(sessionUuid, new HashMap<>(), new Metrics(), new MockTime(), kafkaBasedLog);

        KafkaConfig config = mock(KafkaConfig.class);
        when(config.brokerSessionUuid()).thenReturn(sessionUuid);
        when(config.closeConnectionsOnCredentialDelete()).thenReturn(true);

        // The callback calls get() on networkId, so it assumes every credential the session hands
        // it carries a network id.
        BrokerSession.addSession(config, publicCredential -> {
            disallowedNetworks.add(publicCredential.networkId().get());
        });
    }

    @AfterEach
    public void tearDown() throws Exception {
        // Also asserts that the shared mock log was stopped exactly once and that the store ended
        // in CLOSED.
        closeStore(store);
        // Null unless the test went through startStoreWithDelayedLogStartup.
        if (delayedStartStore != null) {
            delayedStartStore.close();
        }
        BrokerSession.closeSession(sessionUuid);
    }

    @Test
    public void testStoreStartWaitsForTopicCreation() throws InterruptedException {
        AtomicInteger topicCreatedCallCount = new AtomicInteger(0);
        AtomicBoolean topicCreated = new AtomicBoolean(false);

        MetadataCache metadataCache = mock(MetadataCache.class);
        // Each contains() call is counted, so the test can prove the periodic task is polling
        // rather than checking once.
        when(metadataCache.contains(TOPIC)).thenAnswer(invocation -> {
            topicCreatedCallCount.incrementAndGet();
            return topicCreated.get();
        });

        MockTime time = new MockTime();
        KafkaBasedLog kafkaBasedLog = mock(KafkaBasedLog.class);
        try(TopicBasedTrafficNetworkIdRoutesStore store = createStoreWithMockLog(metadataCache, UUID.randomUUID().toString(),
            new HashMap(), new Metrics(), time, kafkaBasedLog, 10)) {
            Endpoint endpoint = new Endpoint(
                "EXTERNAL_BACKCHANNEL",
                SecurityProtocol.PLAINTEXT,
                "localhost",
                9092
            );
            Map<Endpoint, CompletableFuture<Void>> futures = store.start(Collections.singletonList(endpoint));
            futures.values().forEach(f -> {
                f.join();
            });
            // The futures have completed, yet the store is not RUNNING because contains() has
            // returned false so far.
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.STARTING, store.state.get());
            // More than five checks shows repeated polling rather than one check at start.
            TestUtils.waitUntilTrue(() -> topicCreatedCallCount.get() > 5,
                () -> "periodic task isn't checking for topic creation.", 15000L, 100L);

            topicCreated.set(true);
            TestUtils.waitUntilTrue(() -> store.state.get() == TopicBasedTrafficNetworkIdRoutesStore.State.RUNNING,
                () -> "store never made it to RUNNING state.", 15000L, 100L);
            // After reaching RUNNING the polling task has no more work, so its future is
            // cancelled.
            assertTrue(store.storeStartTaskFuture.isCancelled());
        }
    }

    @Test
    public void testNonRoutesListenersDoNotWaitForStoreStart() {
        CountDownLatch latch = new CountDownLatch(1);
        Map<Endpoint, CompletableFuture<Void>> futures = startStoreWithDelayedLogStartup(latch, "EXTERNAL");
        futures.values().forEach(f -> assertTrue(f.isDone()));
        // Releases the blocked mocked start so the store can finish starting and be closed in
        // tearDown.
        latch.countDown();
    }

    @Test
    public void testOnlyRoutesListenersWaitForStoreStart() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Map<Endpoint, CompletableFuture<Void>> futures = startStoreWithDelayedLogStartup(latch, "EXTERNAL_BACKCHANNEL");
        futures.values().forEach(f -> assertFalse(f.isDone()));
        latch.countDown();
        for (CompletableFuture<Void> future : futures.values()) {
            future.get(15000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The caller must count the latch down; otherwise the mocked start() blocks forever. The
     * started store is closed in tearDown.
     */
    private Map<Endpoint, CompletableFuture<Void>>  startStoreWithDelayedLogStartup(CountDownLatch latch, String listenerName) {
        KafkaBasedLog<String, String> kafkaBasedLog = mock(KafkaBasedLog.class);
        // The mocked start blocks on the latch, standing in for slow log startup.
        doAnswer(invocation -> {
            latch.await();
            return null;
        }).when(kafkaBasedLog).start();

        TopicBasedTrafficNetworkIdRoutesStore store = createStoreWithMockLog(metadataCache, UUID.randomUUID().toString(),
            new HashMap(), new Metrics(), new MockTime(), kafkaBasedLog);
        // Recorded before start() so tearDown can close this store even if an assertion below
        // fails.
        delayedStartStore = store;

        Endpoint externalEndpoint = new Endpoint(
            listenerName,
            SecurityProtocol.PLAINTEXT,
            "localhost",
            9092
        );
        Map<Endpoint, CompletableFuture<Void>> futures = store.start(Collections.singletonList(externalEndpoint));
        // start() returns while the mocked log start is still blocked on the latch, so the log
        // startup runs off the calling thread.
        assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.STARTING, store.state.get());
        return futures;
    }

    @Test
    public void testDisabledInConfig() {
        Map configs = new HashMap<>();
        Map interBrokerClientConfig = new HashMap<>();

        // When disabled by specifying config
        {
            String sessionUuid = UUID.randomUUID().toString();
            configs.put(KafkaConfig.BrokerSessionUuidProp(), sessionUuid);
            configs.put("confluent.traffic.cdc.network.id.routes.enable", new Boolean(false));
            TopicBasedTrafficNetworkIdRoutesStore store =
                new TopicBasedTrafficNetworkIdRoutesStore(metadataCache, interBrokerClientConfig, new Metrics(), new MockTime());
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_STARTED, store.state.get());
            assertNull(store.load());
            store.configure(configs);
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_ENABLED, store.state.get());
            assertNull(store.load());
            store.close();
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_ENABLED, store.state.get());
            assertNull(store.load());
        }

        // When disabled by not specifying config
        {
            // The map still holds the session id from the first block, so only the enable flag
            // differs, and a null value counts as disabled.
            configs.put("confluent.traffic.cdc.network.id.routes.enable", null);
            TopicBasedTrafficNetworkIdRoutesStore store =
                new TopicBasedTrafficNetworkIdRoutesStore(metadataCache, interBrokerClientConfig, new Metrics(), new MockTime());
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_STARTED, store.state.get());
            assertNull(store.load());
            store.configure(configs);
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_ENABLED, store.state.get());
            assertNull(store.load());
            store.close();
            assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.NOT_ENABLED, store.state.get());
            assertNull(store.load());
        }
    }

    /**
     * The endpoint matches the routes listener set in configureInternal, so joining the returned
     * futures waits for the mocked log start.
     */
    private TopicBasedTrafficNetworkIdRoutesStore createAndStartStoreWithMockLog(String sessionUuid,
          Map<String, ?> interBrokerClientConfig, Metrics metrics, Time time,
          KafkaBasedLog<String, String> kafkaBasedLog) {
        TopicBasedTrafficNetworkIdRoutesStore store =
            createStoreWithMockLog(metadataCache, sessionUuid, interBrokerClientConfig, metrics, time, kafkaBasedLog);

        Endpoint endpoint = new Endpoint(
            "EXTERNAL_BACKCHANNEL",
            SecurityProtocol.PLAINTEXT,
            "localhost",
            9092
        );
        store.start(Collections.singletonList(endpoint)).values().forEach(f -> {
            f.join();
        });
        return store;
    }

    private TopicBasedTrafficNetworkIdRoutesStore createStoreWithMockLog(MetadataCache metadataCache, String sessionUuid,
           Map<String, ?> interBrokerClientConfig, Metrics metrics, Time time,
           KafkaBasedLog<String, String> kafkaBasedLog) {
        // Defaults the periodic start-task period to five minutes, long enough that it does not
        // fire during a test.
        return createStoreWithMockLog(metadataCache, sessionUuid, interBrokerClientConfig,
            metrics, time, kafkaBasedLog, TimeUnit.MINUTES.toMillis(5));
    }

    private TopicBasedTrafficNetworkIdRoutesStore createStoreWithMockLog(MetadataCache metadataCache, String sessionUuid,
           Map<String, ?> interBrokerClientConfig, Metrics metrics, Time time,
           KafkaBasedLog<String, String> kafkaBasedLog, long periodicStartTaskMs) {
        TopicBasedTrafficNetworkIdRoutesStore store =
            new TopicBasedTrafficNetworkIdRoutesStore(metadataCache, (Map) interBrokerClientConfig, metrics, time);

        // Bypasses configure(): injects the log, session id, cluster network id, topic, the single
        // routes listener name and the start-task period.
        store.configureInternal(kafkaBasedLog, sessionUuid, CLUSTER_NETWORK_ID,
            TOPIC, Collections.singletonList("EXTERNAL_BACKCHANNEL"), periodicStartTaskMs);
        return store;
    }

    private void closeStore(TopicBasedTrafficNetworkIdRoutesStore store) {
        store.close();
        // Verifies the shared field mock, so this helper is only valid for the default store.
        verify(kafkaBasedLog, times(1)).stop();
        assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.CLOSED, store.state.get());
    }

    private String encodeValue(List<String> allowedNetworkIds) throws IOException {
        return encodeValue(new TrafficNetworkIdAllowedRoutes(allowedNetworkIds));
    }

    /**
     * Serialises the routes with Jackson into the JSON string form that the store reads from
     * record values.
     */
    private String encodeValue(TrafficNetworkIdAllowedRoutes routes) throws IOException {
        StringWriter writer = new StringWriter();
        objectMapper.writeValue(writer, routes);
        return writer.toString();
    }

    /**
     * The subclass adds a fooProperty field, used to check that the store tolerates unknown JSON
     * fields.
     */
    private String encodeValueWithExtraFields(List<String> allowedNetworkIds) throws IOException {
        return encodeValue(new TestTrafficNetworkIdAllowedRoutes(allowedNetworkIds));
    }

    private ConsumerRecord<String, String> createRecord(long seqId, String key, String value) {
        // The sequence id travels in the record headers; it is what getLastSeenSequenceId reports
        // and what the store compares to drop stale records.
        RecordHeaders headers = KafkaTestUtils.createGoodSequenceIdRecordHeaders(seqId, false);
        // Partition 0, offset 0, no timestamp and unknown serialized sizes; the store only looks
        // at key, value and headers here.
        return new ConsumerRecord<>(TOPIC, 0, 0, -1, TimestampType.NO_TIMESTAMP_TYPE, -1, -1,
            key, value, headers, Optional.empty());
    }

    @Test
    public void testMultipleStarts() {
        // The default store was already started in setUp, so a second start throws even with an
        // empty endpoint list.
        assertThrows(IllegalStateException.class,
            () -> store.start(Collections.emptyList()),
            "Starting the store twice should throw");
    }

    @Test
    public void testFailedStartWillCloseResources() {
        Map<String, ?> interBrokerClientConfig = new HashMap<>();
        KafkaBasedLog<String, String> kafkaBasedLog = mock(KafkaBasedLog.class);
        doThrow(new RuntimeException("unknown exception during startup")).when(kafkaBasedLog).start();

        TopicBasedTrafficNetworkIdRoutesStore store =
            createStoreWithMockLog(metadataCache, UUID.randomUUID().toString(), interBrokerClientConfig,
                new Metrics(), new MockTime(), kafkaBasedLog);
        Endpoint endpoint = new Endpoint(
            "EXTERNAL_BACKCHANNEL",
            SecurityProtocol.PLAINTEXT,
            "localhost",
            9092
        );

        // join() rethrows the startup failure from the routes listener future.
        assertThrows(Exception.class, () -> store.start(Collections.singletonList(endpoint))
            .values().forEach(f -> f.join()));
        assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.FAILED_TO_START, store.state.get());
        store.close();
        verify(kafkaBasedLog, times(1)).stop();

        assertEquals(TopicBasedTrafficNetworkIdRoutesStore.State.FAILED_TO_START, store.state.get());
    }

    @Test
    public void testIgnoreBadMessages() throws IOException {
        assertNull(store.routes.get());
        assertNull(store.getLastSeenSequenceId());

        List<String> allowedNetworkIds = Arrays.asList("ne1", "ne2");

        // Should ignore the record since it has no headers
        ConsumerRecord<String, String> noHeaders = new ConsumerRecord<>(TOPIC, 0, 0,
            CLUSTER_NETWORK_ID, encodeValue(allowedNetworkIds));
        store.consume(noHeaders);
        assertNull(store.routes.get());
        assertNull(store.getLastSeenSequenceId());

        // Should ignore the record since it has no key
        ConsumerRecord<String, String> noKey = createRecord(1L, null, encodeValue(allowedNetworkIds));
        store.consume(noKey);
        assertNull(store.routes.get());
        assertNull(store.getLastSeenSequenceId());

        // Should ignore the record since it has a key with a bad delimiter
        ConsumerRecord<String, String> badKey = createRecord(1L, CLUSTER_NETWORK_ID + "=pkc-foo", encodeValue(allowedNetworkIds));
        store.consume(badKey);
        assertNull(store.routes.get());
        assertNull(store.getLastSeenSequenceId());

        // Should ignore the record since its key has a different network id
        badKey = createRecord(1L, "network-foo:pkc-foo", encodeValue(allowedNetworkIds));
        store.consume(badKey);
        assertNull(store.routes.get());
        assertNull(store.getLastSeenSequenceId());

        // Should update last sequence id and ignore record.
        ConsumerRecord<String, String> noValue = createRecord(1L, CLUSTER_NETWORK_ID + ":pkc-foo", "foo");
        store.consume(noValue);
        assertNull(store.routes.get());
        assertEquals(1L, (long) store.getLastSeenSequenceId());
    }

    @Test
    public void testForceDisconnectOneRoute() throws IOException {
        // Forces RUNNING so the steps below do not depend on how startup left the state.
        store.state.set(TopicBasedTrafficNetworkIdRoutesStore.State.RUNNING);
        String key = CLUSTER_NETWORK_ID + ":" + PKC_ID;

        assertNull(store.getLastSeenSequenceId());

        // Consume the initial record. Shouldn't disconnect any networks on first sync.
        store.consume(createRecord(1L, key, encodeValue(Collections.emptyList())));

        assertTrue(disallowedNetworks.isEmpty());
        assertFalse(store.load().allows("nr1"));
        assertFalse(store.load().allows("nr2"));

        // Proves that when a new network replaces the original it'll be allowed
        store.consume(createRecord(2L, key, encodeValue(Arrays.asList("nr1"))));
        assertTrue(store.load().allows("nr1"));
        assertFalse(store.load().allows("nr2"));
        assertTrue(disallowedNetworks.isEmpty());

        // Now we'll disconnect the latest network
        store.consume(createRecord(3L, key, encodeValue(Collections.emptyList())));
        assertEquals(1, disallowedNetworks.size());
        assertTrue(disallowedNetworks.contains("nr1"));
        assertFalse(store.load().allows("nr1"));
        assertFalse(store.load().allows("nr2"));

        // Finally, ensure the previous network stays off if no route changes
        disallowedNetworks.clear();
        store.consume(createRecord(4L, key, encodeValue(Collections.emptyList())));
        assertTrue(disallowedNetworks.isEmpty());
        assertFalse(store.load().allows("nr1"));
        assertFalse(store.load().allows("nr2"));
    }

    @Test
    public void testConsumeRoutes() throws IOException {
        store.state.set(TopicBasedTrafficNetworkIdRoutesStore.State.RUNNING);
        String key = CLUSTER_NETWORK_ID + ":" + PKC_ID;

        assertNull(store.getLastSeenSequenceId());

        // Update with initial set of networks. Should not cancel any credentials since this
        // represents the initial routes for this network and PKC
        store.consume(createRecord(100L, key, encodeValue(Arrays.asList("nr1", "nr2"))));
        assertTrue(store.load().allows("nr1"));
        assertTrue(store.load().allows("nr2"));

        // Update with out of order messages. Should ignore the lower sequence ID message
        store.consume(createRecord(99L, key, encodeValue(Arrays.asList("nr3"))));
        assertFalse(store.load().allows("nr3"));
        assertTrue(store.load().allows("nr1"));
        assertTrue(store.load().allows("nr2"));
        assertEquals(100L, (long) store.getLastSeenSequenceId());
        assertTrue(disallowedNetworks.isEmpty());

        // Update with out of order messages. Should ignore the same sequence ID message.
        store.consume(createRecord(100L, key, encodeValue(Arrays.asList("nr3"))));
        assertFalse(store.load().allows("nr3"));
        assertTrue(store.load().allows("nr1"));
        assertTrue(store.load().allows("nr2"));
        assertEquals(100L, (long) store.getLastSeenSequenceId());
        assertTrue(disallowedNetworks.isEmpty());

        // This update removes two routes. When a network is removed, credentials tied to that network should be removed.
        store.consume(createRecord(101L, key, encodeValue(Arrays.asList("nr11"))));
        assertTrue(store.load().allows("nr11"));
        assertEquals(101L, (long) store.getLastSeenSequenceId());
        assertEquals(2, disallowedNetworks.size());
        assertTrue(disallowedNetworks.contains("nr1"));
        assertTrue(disallowedNetworks.contains("nr2"));

        // Delete a route. Should disallow all connections
        disallowedNetworks.clear();
        // A null value acts as a tombstone: every route goes, the only previously allowed network,
        // nr11, is cut off, and id 102 is still recorded.
        store.consume(createRecord(102L, key, null));
        assertFalse(store.load().allows("nr11"));
        assertFalse(store.load().allows("nr1"));
        assertFalse(store.load().allows("nr2"));
        assertEquals(102L, (long) store.getLastSeenSequenceId());
        assertEquals(1, disallowedNetworks.size());
        assertTrue(disallowedNetworks.contains("nr11"));

        // Verify that a previously seen sequence ID is ignored
        disallowedNetworks.clear();
        // 101 < 102, so the record is dropped and nr21 stays disallowed.
        store.consume(createRecord(101L, key, encodeValue(Arrays.asList("nr21"))));
        assertFalse(store.load().allows("nr21"));
        assertFalse(store.load().allows("nr11"));
        assertEquals(102L, (long) store.getLastSeenSequenceId());

        // Add another network
        store.consume(createRecord(103L, key, encodeValue(Arrays.asList("nr31"))));
        assertTrue(store.load().allows("nr31"));
        assertEquals(103L, (long) store.getLastSeenSequenceId());
        assertTrue(disallowedNetworks.isEmpty());

        // A value that isn't valid json is ignored, but its sequence id is still recorded
        store.consume(createRecord(104L, key, "badJson"));
        assertTrue(store.load().allows("nr31"));
        assertEquals(104L, (long) store.getLastSeenSequenceId());
        assertTrue(disallowedNetworks.isEmpty());

        // An empty json object leaves the routes unchanged
        store.consume(createRecord(105L, key, "{}"));
        assertTrue(store.load().allows("nr31"));
        assertEquals(105L, (long) store.getLastSeenSequenceId());

        // Unknown fields in the value are tolerated, and networks can be explicitly re-enabled
        store.consume(createRecord(106L, key, encodeValueWithExtraFields(Arrays.asList("nr31", "nr1", "nr2"))));
        // Adding nr1 and nr2 back alongside nr31 removes nothing, so no network is cut off.
        assertTrue(store.load().allows("nr1"));
        assertTrue(store.load().allows("nr2"));
        assertTrue(store.load().allows("nr31"));
        assertEquals(106L, (long) store.getLastSeenSequenceId());
        assertTrue(disallowedNetworks.isEmpty());
    }

    /**
     * Serialises like the base routes plus one extra field the store does not know.
     */
    private static class TestTrafficNetworkIdAllowedRoutes extends TrafficNetworkIdAllowedRoutes {
        public TestTrafficNetworkIdAllowedRoutes(List<String> allowedNetworkIds) {
            super(allowedNetworkIds);
        }

        /**
         * Emitted as "fooProperty":"fooValue" next to the base fields.
         */
        @JsonProperty("fooProperty")
        public String fooProperty() {
            return "fooValue";
        }
    }
}
