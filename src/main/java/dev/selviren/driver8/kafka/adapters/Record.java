package dev.selviren.driver8.kafka.adapters;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * A message to write; without partitionId the producer's partitioner picks the partition from the key.
 */
public class Record {

    public String topic;
    public String key;
    public String message;
    public Integer partitionId;

    public ProducerRecord<String, String> toProducerRecord() {
        return new ProducerRecord<>(topic, partitionId, key, message);
    }
}
