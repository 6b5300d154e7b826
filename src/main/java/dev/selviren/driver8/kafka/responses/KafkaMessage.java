/*
 * Copies a consumer record's topic, partition, offset, timestamp, key and value into public fields
 * of a plain response object.
 */
package dev.selviren.driver8.kafka.responses;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class KafkaMessage {

    public String topic;
    public int partition;
    public long offset;
    public long timestamp;
    public String key;
    public String value;

    public KafkaMessage(ConsumerRecord<String, String> record) {
        this.topic = record.topic();
        this.partition = record.partition();
        this.offset = record.offset();
        this.timestamp = record.timestamp();
        this.key = record.key();
        this.value = record.value();
    }
}
