/*
 * Turns the metadata the Kafka producer reports for one written record into this response's value.
 * The topic, partition, offset and timestamp are copied into public fields of a nested item, so
 * the response holds plain values rather than the Kafka object.
 */
package dev.selviren.driver8.kafka.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaWriteResponse extends ResponseWithValue<KafkaWriteResponse.RecordMetadataItem> {

    public KafkaWriteResponse(RecordMetadata recordMetadata) {
        // Sets the value field inherited from ResponseWithValue. A null metadata fails in the
        // item's constructor on its first getter call.
        value = new RecordMetadataItem(recordMetadata);
    }

    public static class RecordMetadataItem {
        public String topic;
        public int partition;
        public long offset;
        public long timestamp;

        public RecordMetadataItem(RecordMetadata recordMetadata) {
            this.topic = recordMetadata.topic();
            this.partition = recordMetadata.partition();
            this.offset = recordMetadata.offset();
            this.timestamp = recordMetadata.timestamp();
        }
    }
}
