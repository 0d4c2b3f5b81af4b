package io.confluent.support.metrics;

/**
 * This class summarizes the diagnostic metrics reported by a Kafka broker.
 */
@SuppressWarnings("all")
@org.apache.avro.specific.AvroGenerated
public class BrokerMetricsRecord extends org.apache.avro.specific.SpecificRecordBase
    implements org.apache.avro.specific.SpecificRecord {

  /**
   * Field order in this schema fixes the indexes 0 to 3 used by get, put and fields(), so adding,
   * removing or reordering a field here means updating every switch and fieldSetFlags index below.
   * Only the two maps are unions with null and have a null default; the two nested records have no
   * default and cannot be null.
   */
  public static final org.apache.avro.Schema SCHEMA$
      = new org.apache.avro.Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"BrokerMetricsRecord\",\"namespace\":"
          + "\"io.confluent.support.metrics\",\"fields\":[{\"name\":\"brokerConfiguration\""
          + ",\"type\":[\"null\",{\"type\":\"map\",\"values\":{\"type\":\"string\","
          + "\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}],\"doc\":"
          + "\"Kafka"
          + " configuration of this broker.\",\"default\":null},{\"name\":\"javaSystemProperties\""
          + ",\"type\":[\"null\",{\"type\":\"map\",\"values\":{\"type\":\"string\","
          + "\"avro.java.string\":\"String\"},\"avro.java.string\":\"String\"}],\"doc\""
          + ":\"Java "
          + "system properties of this broker, obtained through System.getProperties()"
          + ".\",\"default\":null},{\"name\":\"jvmRuntimeEnvironment\",\"type\":"
          + "{\"type\":\"record\""
          + ",\"name\":\"RuntimePropertiesRecord\",\"fields\":[{\"name\":"
          + "\"availableProcessors\""
          + ",\"type\":\"int\"},{\"name\":\"freeMemoryBytes\",\"type\":"
          + "\"long\"},{\"name\":\""
          + "maxMemoryBytes\",\"type\":\"long\"},{\"name\":\"totalMemoryBytes"
          + "\",\"type\":"
          + "\"long\"}]},\"doc\":\"Runtime environment information of this"
          + " broker's JVM.\"},"
          + "{\"name\":\"brokerStatistics\",\"type\":"
          + "{\"type\":\"record\",\"name\":"
          + "\"BrokerStatisticsRecord\",\"fields\":[{\"name\":\"writtenBytes\","
          + "\"type\":\"long\",\"doc\":\"Bytes written to this broker "
          + "since it started. "
          + "Counter is reset on restart. Counts only bytes written to such "
          + "partitions for "
          + "which this broker was a leader at the time of the write operation, "
          + "i.e., "
          + "bytes written due to replication are not being counted\"},"
          + "{\"name\":\"readBytes\",\"type\":\"long\",\"doc\":\"Bytes "
          + "read from this broker"
          + " since it started. Counter is reset on restart. Counts only bytes"
          + " read from such"
          + " partitions for which this broker was a leader at the time of the"
          + " read operation\"}"
          + ",{\"name\":\"bytesInRate\",\"type\":\"double\",\"doc\""
          + ":\"Average (mean) bytes per second written to this broker "
          + "since it started. Counter is reset on restart.\"},"
          + "{\"name\":\"bytesOutRate\",\"type\":\"double\",\"doc\":\"Average "
          + "(mean) bytes per second read from this broker since it started. "
          + "Counter is reset on restart.\"},{\"name\":\"numPartitions\",\"type\":"
          + "\"int\",\"doc\":\"Total number of partitions stored in this broker.\"}]},"
          + "\"doc\":\"Various statistics obtained from a running broker\"}]}");

  /**
   * Static counterpart of getSchema, usable without an instance; both return the same parsed
   * schema.
   */
  public static org.apache.avro.Schema getClassSchema() {
    return SCHEMA$;
  }

  /**
   * These public fields can be assigned directly with no validation, bypassing the null checks the
   * Builder applies.
   */
  @Deprecated public java.util.Map<java.lang.String, java.lang.String> brokerConfiguration;
  @Deprecated public java.util.Map<java.lang.String, java.lang.String> javaSystemProperties;
  @Deprecated public RuntimePropertiesRecord jvmRuntimeEnvironment;
  @Deprecated public BrokerStatisticsRecord brokerStatistics;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use <code>newBuilder()</code>.
   */
  public BrokerMetricsRecord() {}

  /**
   * All-args constructor.
   */
  public BrokerMetricsRecord(
      java.util.Map<java.lang.String, java.lang.String> brokerConfiguration,
      java.util.Map<java.lang.String, java.lang.String> javaSystemProperties,
      RuntimePropertiesRecord jvmRuntimeEnvironment, BrokerStatisticsRecord brokerStatistics) {
    // Arguments are stored as given, with no validation or copying, so null nested records are
    // accepted here even though the schema does not allow them.
    this.brokerConfiguration = brokerConfiguration;
    this.javaSystemProperties = javaSystemProperties;
    this.jvmRuntimeEnvironment = jvmRuntimeEnvironment;
    this.brokerStatistics = brokerStatistics;
  }

  public org.apache.avro.Schema getSchema() {
    return SCHEMA$;
  }

  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field) {
    // The case numbers must match the field positions in SCHEMA$; Avro readers and writers address
    // fields only by these positions.
    switch (field) {
      case 0:
        return brokerConfiguration;
      case 1:
        return javaSystemProperties;
      case 2:
        return jvmRuntimeEnvironment;
      case 3:
        return brokerStatistics;
      default:
        // An index outside 0 to 3 means the caller's schema does not match this class.
        throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value = "unchecked")
  public void put(int field, java.lang.Object value$) {
    // The casts are unchecked: a value of the wrong type for its index only fails later, when the
    // field is read through its typed getter.
    switch (field) {
      case 0:
        brokerConfiguration = (java.util.Map<java.lang.String, java.lang.String>) value$;
        break;
      case 1:
        javaSystemProperties = (java.util.Map<java.lang.String, java.lang.String>) value$;
        break;
      case 2:
        jvmRuntimeEnvironment = (RuntimePropertiesRecord) value$;
        break;
      case 3:
        brokerStatistics = (BrokerStatisticsRecord) value$;
        break;
      default:
        throw new org.apache.avro.AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'brokerConfiguration' field.
   *
   * @return Kafka configuration of this broker.
   */
  public java.util.Map<java.lang.String, java.lang.String> getBrokerConfiguration() {
    return brokerConfiguration;
  }

  /**
   * Sets the value of the 'brokerConfiguration' field.
   *
   * @param value Kafka configuration of this broker.
   */
  public void setBrokerConfiguration(java.util.Map<java.lang.String, java.lang.String> value) {
    // Unlike the Builder setter, this performs no schema check and does not copy the map.
    this.brokerConfiguration = value;
  }

  /**
   * Gets the value of the 'javaSystemProperties' field.
   *
   * @return Java system properties of this broker, obtained through System.getProperties().
   */
  public java.util.Map<java.lang.String, java.lang.String> getJavaSystemProperties() {
    return javaSystemProperties;
  }

  /**
   * Sets the value of the 'javaSystemProperties' field.
   *
   * @param value Java system properties of this broker, obtained through
   * System.getProperties().
   */
  public void setJavaSystemProperties(java.util.Map<java.lang.String, java.lang.String> value) {
    this.javaSystemProperties = value;
  }

  /**
   * Gets the value of the 'jvmRuntimeEnvironment' field.
   *
   * @return Runtime environment information of this broker's JVM.
   */
  public RuntimePropertiesRecord getJvmRuntimeEnvironment() {
    return jvmRuntimeEnvironment;
  }

  /**
   * Sets the value of the 'jvmRuntimeEnvironment' field.
   *
   * @param value Runtime environment information of this broker's JVM.
   */
  public void setJvmRuntimeEnvironment(RuntimePropertiesRecord value) {
    // A null assigned here is accepted by the record but is not valid for this field's schema.
    this.jvmRuntimeEnvironment = value;
  }

  /**
   * Gets the value of the 'brokerStatistics' field.
   *
   * @return Various statistics obtained from a running broker.
   */
  public BrokerStatisticsRecord getBrokerStatistics() {
    return brokerStatistics;
  }

  /**
   * Sets the value of the 'brokerStatistics' field.
   *
   * @param value Various statistics obtained from a running broker.
   */
  public void setBrokerStatistics(BrokerStatisticsRecord value) {
    this.brokerStatistics = value;
  }

  /**
   * Creates a new record builder.
   *
   * @return A new record builder.
   */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Creates a new record builder by copying an existing builder.
   *
   * @param other The existing builder to copy.
   * @return A new record builder.
   */
  public static Builder newBuilder(Builder other) {
    return new Builder(other);
  }

  /**
   * Creates a new record builder by copying an existing instance.
   *
   * @param other The existing instance to copy.
   * @return A new record builder.
   */
  public static Builder newBuilder(BrokerMetricsRecord other) {
    return new Builder(other);
  }

  /**
   * <p>RecordBuilder for BrokerMetricsRecord instances.</p>
   */
  public static class Builder
      extends org.apache.avro.specific.SpecificRecordBuilderBase<BrokerMetricsRecord>
      implements
      org.apache.avro.data.RecordBuilder<BrokerMetricsRecord> {

    /**
     * These mirror the record's fields; a field's value counts only when its entry in
     * fieldSetFlags is true, otherwise build uses the schema default.
     */
    private java.util.Map<java.lang.String, java.lang.String> brokerConfiguration;
    private java.util.Map<java.lang.String, java.lang.String> javaSystemProperties;
    private RuntimePropertiesRecord jvmRuntimeEnvironment;
    private BrokerStatisticsRecord brokerStatistics;

    /** Creates a new Builder */
    private Builder() {
      // Starting from the class schema leaves every field flag false, so an unmodified builder
      // supplies only defaults.
      super(BrokerMetricsRecord.SCHEMA$);
    }

    /** Creates a Builder by copying an existing Builder */
    private Builder(Builder other) {
      super(other);
      // super(other) already carries the other builder's set flags. Each field is then deep-copied
      // so the two builders share no mutable map or nested record; a value that fails
      // isValidValue, such as null for a non-nullable record, is left uncopied.
      if (isValidValue(fields()[0], other.brokerConfiguration)) {
        this.brokerConfiguration = data().deepCopy(fields()[0].schema(),
            other.brokerConfiguration);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.javaSystemProperties)) {
        this.javaSystemProperties = data().deepCopy(fields()[1].schema(),
            other.javaSystemProperties);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.jvmRuntimeEnvironment)) {
        this.jvmRuntimeEnvironment = data()
            .deepCopy(fields()[2].schema(), other.jvmRuntimeEnvironment);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.brokerStatistics)) {
        this.brokerStatistics = data()
            .deepCopy(fields()[3].schema(), other.brokerStatistics);
        fieldSetFlags()[3] = true;
      }
    }

    /** Creates a Builder by copying an existing BrokerMetricsRecord instance */
    private Builder(BrokerMetricsRecord other) {
      // Flags start cleared here, so only fields that hold a valid value in the source record are
      // marked as set. A null nested record in the source stays unset and will make build fail.
      super(BrokerMetricsRecord.SCHEMA$);
      if (isValidValue(fields()[0], other.brokerConfiguration)) {
        this.brokerConfiguration = data().deepCopy(fields()[0].schema(),
            other.brokerConfiguration);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.javaSystemProperties)) {
        this.javaSystemProperties = data().deepCopy(fields()[1].schema(),
            other.javaSystemProperties);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.jvmRuntimeEnvironment)) {
        this.jvmRuntimeEnvironment = data()
            .deepCopy(fields()[2].schema(), other.jvmRuntimeEnvironment);
        fieldSetFlags()[2] = true;
      }
      if (isValidValue(fields()[3], other.brokerStatistics)) {
        this.brokerStatistics = data()
            .deepCopy(fields()[3].schema(), other.brokerStatistics);
        fieldSetFlags()[3] = true;
      }
    }

    /**
     * Gets the value of the 'brokerConfiguration' field.
     *
     * @return Kafka configuration of this broker.
     */
    public java.util.Map<java.lang.String, java.lang.String> getBrokerConfiguration() {
      return brokerConfiguration;
    }

    /**
     * Sets the value of the 'brokerConfiguration' field.
     *
     * @param value Kafka configuration of this broker.
     * @return This builder.
     */
    public Builder setBrokerConfiguration(
        java.util.Map<java.lang.String, java.lang.String> value) {
      // validate rejects a value the schema does not allow before anything is stored, e.g. null
      // for jvmRuntimeEnvironment or brokerStatistics. The value is stored by reference, not
      // copied, so later changes to the map show up in the built record.
      validate(fields()[0], value);
      this.brokerConfiguration = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /**
     * Checks whether the 'brokerConfiguration' field has been set.
     *
     * @return True if the 'brokerConfiguration' field has been set, false otherwise.
     */
    public boolean hasBrokerConfiguration() {
      return fieldSetFlags()[0];
    }


    /**
     * Clears the value of the 'brokerConfiguration' field.
     *
     * @return This builder.
     */
    public Builder clearBrokerConfiguration() {
      // Clearing drops the flag as well as the value, so build falls back to the schema default
      // for this field.
      brokerConfiguration = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /**
     * Gets the value of the 'javaSystemProperties' field.
     *
     * @return Java system properties of this broker, obtained through System.getProperties().
     */
    public java.util.Map<java.lang.String, java.lang.String> getJavaSystemProperties() {
      return javaSystemProperties;
    }

    /**
     * Sets the value of the 'javaSystemProperties' field.
     *
     * @param value Java system properties of this broker, obtained through
     * System.getProperties().
     * @return This builder.
     */
    public Builder setJavaSystemProperties(
        java.util.Map<java.lang.String, java.lang.String> value) {
      validate(fields()[1], value);
      this.javaSystemProperties = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /**
     * Checks whether the 'javaSystemProperties' field has been set.
     *
     * @return True if the 'javaSystemProperties' field has been set, false otherwise.
     */
    public boolean hasJavaSystemProperties() {
      return fieldSetFlags()[1];
    }


    /**
     * Clears the value of the 'javaSystemProperties' field.
     *
     * @return This builder.
     */
    public Builder clearJavaSystemProperties() {
      javaSystemProperties = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /**
     * Gets the value of the 'jvmRuntimeEnvironment' field.
     *
     * @return Runtime environment information of this broker's JVM.
     */
    public RuntimePropertiesRecord getJvmRuntimeEnvironment() {
      return jvmRuntimeEnvironment;
    }

    /**
     * Sets the value of the 'jvmRuntimeEnvironment' field.
     *
     * @param value Runtime environment information of this broker's JVM.
     * @return This builder.
     */
    public Builder setJvmRuntimeEnvironment(RuntimePropertiesRecord value) {
      validate(fields()[2], value);
      this.jvmRuntimeEnvironment = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /**
     * Checks whether the 'jvmRuntimeEnvironment' field has been set.
     *
     * @return True if the 'jvmRuntimeEnvironment' field has been set, false otherwise.
     */
    public boolean hasJvmRuntimeEnvironment() {
      return fieldSetFlags()[2];
    }


    /**
     * Clears the value of the 'jvmRuntimeEnvironment' field.
     *
     * @return This builder.
     */
    public Builder clearJvmRuntimeEnvironment() {
      jvmRuntimeEnvironment = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    /**
     * Gets the value of the 'brokerStatistics' field.
     *
     * @return Various statistics obtained from a running broker.
     */
    public BrokerStatisticsRecord getBrokerStatistics() {
      return brokerStatistics;
    }

    /**
     * Sets the value of the 'brokerStatistics' field.
     *
     * @param value Various statistics obtained from a running broker.
     * @return This builder.
     */
    public Builder setBrokerStatistics(BrokerStatisticsRecord value) {
      validate(fields()[3], value);
      this.brokerStatistics = value;
      fieldSetFlags()[3] = true;
      return this;
    }

    /**
     * Checks whether the 'brokerStatistics' field has been set.
     *
     * @return True if the 'brokerStatistics' field has been set, false otherwise.
     */
    public boolean hasBrokerStatistics() {
      return fieldSetFlags()[3];
    }


    /**
     * Clears the value of the 'brokerStatistics' field.
     *
     * @return This builder.
     */
    public Builder clearBrokerStatistics() {
      brokerStatistics = null;
      fieldSetFlags()[3] = false;
      return this;
    }

    @Override
    public BrokerMetricsRecord build() {
      try {
        BrokerMetricsRecord record = new BrokerMetricsRecord();
        // An unset field takes the schema default rather than the builder's stored value. For the
        // two maps that default is null, so an empty builder yields null maps, not empty ones.
        record.brokerConfiguration = fieldSetFlags()[0] ? this.brokerConfiguration
            : (java.util.Map<java.lang.String, java.lang.String>) defaultValue(fields()[0]);
        record.javaSystemProperties = fieldSetFlags()[1] ? this.javaSystemProperties
            : (java.util.Map<java.lang.String, java.lang.String>) defaultValue(fields()[1]);
        // The schema gives jvmRuntimeEnvironment and brokerStatistics no default, so building
        // without setting them falls through to defaultValue for a field that has none, and build
        // fails instead of returning a partial record.
        record.jvmRuntimeEnvironment = fieldSetFlags()[2] ? this.jvmRuntimeEnvironment
            : (RuntimePropertiesRecord) defaultValue(fields()[2]);
        record.brokerStatistics = fieldSetFlags()[3] ? this.brokerStatistics
            : (BrokerStatisticsRecord) defaultValue(fields()[3]);
        return record;
      } catch (Exception e) {
        // Any failure while resolving or casting a default is rethrown unchecked as
        // AvroRuntimeException, so callers of build never see a checked exception.
        throw new org.apache.avro.AvroRuntimeException(e);
      }
    }
  }
}
