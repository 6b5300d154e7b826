/*
 * Kafka producer partitioner that takes the CRC32 of the key bytes modulo the topic's partition
 * count; a null key is hashed as empty bytes, so every keyless record lands in partition 0.
 */
package dev.selviren.driver8.kafka.adapters;

import java.util.Map;
import java.util.zip.CRC32;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

/**
 * Picks the partition from the CRC32 checksum of the key bytes.
 */
public class CRC32Partitioner implements Partitioner {

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        CRC32 crc32 = new CRC32();
        crc32.update(keyBytes == null ? new byte[0] : keyBytes);
        // getValue is unsigned and held in a long, so the remainder is never negative; e.g.
        // checksum 10 with 3 partitions gives 1.
        return (int) (crc32.getValue() % cluster.partitionsForTopic(topic).size());
    }

    @Override
    public void close() {
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }
}
