/*
 * Checks the Avro-generated BrokerMetricsRecord. One test writes a fully built record to Avro
 * binary and expects the record read back to equal it, nested runtime and statistics records
 * included. The other expects the builder to throw when broker statistics were never set.
 */
package io.confluent.support.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.junit.jupiter.api.Test;

public class BrokerMetricsRecordTest {

  private static final RuntimePropertiesRecord RUNTIME =
      new RuntimePropertiesRecord(4, 100L, 400L, 200L);
  private static final BrokerStatisticsRecord STATISTICS =
      new BrokerStatisticsRecord(10L, 20L, 1.5, 2.5, 3);

  @Test
  public void recordRoundTripsThroughAvroBinary() throws Exception {
    BrokerMetricsRecord record = BrokerMetricsRecord.newBuilder()
        .setBrokerConfiguration(Map.of("broker.id", "1"))
        .setJavaSystemProperties(Map.of("java.version", "17"))
        .setJvmRuntimeEnvironment(RUNTIME)
        .setBrokerStatistics(STATISTICS)
        .build();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The binary encoder buffers, so the flush below is needed before the bytes are read, or the
    // array may come back short or empty.
    BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
    new SpecificDatumWriter<>(BrokerMetricsRecord.class).write(record, encoder);
    encoder.flush();
    // A null reuse argument makes the reader build a new record and not overwrite an existing one.
    BrokerMetricsRecord read = new SpecificDatumReader<>(BrokerMetricsRecord.class)
        .read(null, DecoderFactory.get().binaryDecoder(out.toByteArray(), null));

    assertEquals(record, read);
    assertEquals(RUNTIME, read.getJvmRuntimeEnvironment());
    assertEquals(STATISTICS, read.getBrokerStatistics());
  }

  @Test
  public void builderWithoutBrokerStatisticsFails() {
    // Only the runtime field is set, so build must throw AvroRuntimeException and not return a
    // record with required fields missing.
    BrokerMetricsRecord.Builder builder = BrokerMetricsRecord.newBuilder()
        .setJvmRuntimeEnvironment(RUNTIME);
    assertThrows(AvroRuntimeException.class, builder::build);
  }
}
