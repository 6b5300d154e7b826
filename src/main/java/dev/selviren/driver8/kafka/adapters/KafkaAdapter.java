/*
 * Wraps one Kafka admin client, one consumer and one producer per session, each built lazily from
 * a single Properties set that the constructor fills from the session capabilities. get returns
 * the adapter cached in session.resources or builds a new one, and the new adapter stores itself
 * there, so later calls in the same session reuse the same clients and consumer state. read runs
 * four steps in order: partition assignment, per-partition seeking, a bounded polling loop and a
 * final timestamp filter. write, listTopics, createTopic and deleteTopic each block on their
 * client's future, and every public operation and close is synchronized on the adapter.
 */
package dev.selviren.driver8.kafka.adapters;

import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.kafka.responses.KafkaListResponse;
import dev.selviren.driver8.kafka.responses.KafkaMessage;
import dev.selviren.driver8.kafka.responses.KafkaReadResponse;
import dev.selviren.driver8.kafka.responses.KafkaWriteResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.tinylog.Logger;

public class KafkaAdapter implements AutoCloseable {
    /**
     * Key under which the adapter is cached in session.resources; get and the constructor must use
     * the same key.
     */
    private static final String RESOURCE_NAME = "kafkaAdapter";
    /**
     * Upper bound for every consumer poll. An empty poll of this length ends reading, so a slow
     * broker can make a read return fewer messages than asked.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(2);

    /**
     * Shared by all three clients: consumer, producer and security settings sit in one set, filled
     * only in the constructor.
     */
    private final Properties connectionProperties = new Properties();

    /**
     * Each client stays null until its first use and is closed by close only if it was created.
     */
    private AdminClient myAdminClient;
    private KafkaConsumer<String, String> myConsumer;
    private KafkaProducer<String, String> myProducer;

    /**
     * If no adapter is cached, the constructor caches the new one itself as its last step. A
     * constructor that throws (missing url, deprecated key, unsupported hash algorithm) therefore
     * leaves nothing cached, and the next call tries again.
     */
    public static KafkaAdapter get(Session session) {
        Object object = session.resources.get(RESOURCE_NAME);
        if (object != null) {
            return ((KafkaAdapter) object);
        } else {
            return new KafkaAdapter(session);
        }
    }

    private KafkaAdapter(Session session) {
        // The url is read first, so a missing or deprecated url key fails before any other
        // capability is looked at.
        connectionProperties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, extractKafkaUrl(session));

        String kafkaUsername = extractKafkaUsername(session);
        // SASL settings are added only when a username capability exists; without one, no protocol
        // or password is read and the client defaults apply.
        if (kafkaUsername != null) {

            String securityProtocol = extractSecurityProtocol(session);
            String kafkaPassword = extractKafkaPassword(session);

            connectionProperties.put("security.protocol", securityProtocol);
            connectionProperties.put("sasl.mechanism", "PLAIN");
            // Builds the PLAIN login entry from the username and the password, which is empty when
            // no password key is set. loggableProperties replaces this value before any client
            // creation is logged.
            connectionProperties.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"" + kafkaUsername + "\" password=\"" + kafkaPassword + "\";");
        }

        String groupId = extractGroupId(session);
        // The presence of this key later decides how read gets partitions: with a group id it
        // subscribes, without one it assigns partitions by hand.
        if (groupId != null) {
            connectionProperties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        }

        // Offsets are never committed, so each read positions itself by explicit seeks. The
        // earliest reset applies only where a partition has no position yet.
        connectionProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        connectionProperties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");

        // Keys and values are plain strings in both directions, matching the String-typed consumer
        // and producer fields.
        connectionProperties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getCanonicalName());
        connectionProperties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getCanonicalName());
        connectionProperties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getCanonicalName());
        connectionProperties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getCanonicalName());
        connectionProperties.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, false);

        // Set partitioner based on hash algorithm
        // For murmur2/default, let Kafka use its default partitioner
        // For crc32, set custom partitioner class
        String hashAlgorithm = extractHashAlgorithm(session);
        // The value was lowercased, so "CRC32" passes this check, while any other name throws
        // before the adapter is cached.
        if (!hashAlgorithm.equals("murmur2") && !hashAlgorithm.equals("crc32")) {
            throw new IllegalArgumentException(
                String.format("Unsupported hash algorithm: %s. Only 'murmur2' and 'crc32' are supported.",
                    hashAlgorithm)
            );
        }

        // Only set custom partitioner for crc32, otherwise use Kafka's default (which is murmur2)
        if (hashAlgorithm.equals("crc32")) {
            connectionProperties.put(ProducerConfig.PARTITIONER_CLASS_CONFIG, CRC32Partitioner.class.getCanonicalName());
            Logger.debug("Configured CRC32 partitioner for hash algorithm: {}", hashAlgorithm);
        }

        // Stored only after every setting succeeded, so get never hands out a half-configured
        // adapter.
        session.resources.put(RESOURCE_NAME, this);
    }

    private static String extractSecurityProtocol(Session session) {
        // Only consulted when a username is present; defaults to SASL_SSL.
        return session.capabilities.getOrDefault("pn5:kafkaProtocol", "SASL_SSL").toString();
    }

    private static String extractHashAlgorithm(Session session) {
        // Defaults to murmur2. Calling toString lets a non-string capability value reach the check
        // in the constructor.
        return session.capabilities.getOrDefault("pn5:kafkaHashAlgorithm", "murmur2").toString().toLowerCase();
    }

    /**
     * The extract methods share one pattern: the pn5 key wins, the deprecated key alone throws,
     * and when neither key is set a default applies (null here).
     */
    private static String extractKafkaUsername(Session session) {
        String kafkaUsername;
        if (session.capabilities.containsKey("pn5:kafkaUsername")) {
            kafkaUsername = String.valueOf(session.capabilities.get("pn5:kafkaUsername"));
        } else if (session.capabilities.containsKey("kafka:username")) {
            throw createDeprecatedCapabilityException("kafka:username", "pn5:kafkaUsername");
        } else {
            kafkaUsername = null;
        }
        return kafkaUsername;
    }

    private static String extractKafkaPassword(Session session) {
        String kafkaPassword;
        if (session.capabilities.containsKey("pn5:kafkaPassword")) {
            kafkaPassword = String.valueOf(session.capabilities.get("pn5:kafkaPassword"));
        } else if (session.capabilities.containsKey("pn5:hidden:kafkaPassword")) {
            kafkaPassword = String.valueOf(session.capabilities.get("pn5:hidden:kafkaPassword"));
        } else if (session.capabilities.containsKey("kafka:password")) {
            throw createDeprecatedCapabilityException("kafka:password", "pn5:kafkaPassword");
        } else {
            kafkaPassword = "";
        }
        return kafkaPassword;
    }

    private static String extractKafkaUrl(Session session) {
        if (session.capabilities.containsKey("pn5:kafkaUrl")) {
            return String.valueOf(session.capabilities.get("pn5:kafkaUrl"));
        } else if (session.capabilities.containsKey("kafka:url")){
            throw createDeprecatedCapabilityException("kafka:url", "pn5:kafkaUrl");
        } else {
            // The url is the only capability whose absence always throws.
            throw new IllegalArgumentException(String.format("Kafka url is mandatory under key %s in the session capabilities", "pn5:kafkaUrl"));
        }
    }

    private static String extractGroupId(Session session) {
        if (session.capabilities.containsKey("pn5:kafkaGroupId")) {
            return String.valueOf(session.capabilities.get("pn5:kafkaGroupId"));
        } else if (session.capabilities.containsKey("kafka:groupId")) {
            throw createDeprecatedCapabilityException("kafka:groupId", "pn5:kafkaGroupId");
        } else {
            return null;
        }
    }

    /**
     * Returned rather than thrown, so each caller's throw statement visibly ends its branch.
     */
    private static IllegalArgumentException createDeprecatedCapabilityException(String oldCapability, String newCapability) {
        return new IllegalArgumentException(
                String.format("\"%s\" capability is deprecated. Please use \"%s\".", oldCapability, newCapability));
    }

    @Override
    public synchronized void close() {
        if (myAdminClient != null) {
            myAdminClient.close();
        }

        if (myConsumer != null) {
            myConsumer.close();
        }

        if (myProducer != null) {
            myProducer.close();
        }
    }

    // Copy of the connection properties for logging, with the JAAS config (it holds the password) masked
    private Properties loggableProperties() {
        Properties loggable = new Properties();
        loggable.putAll(connectionProperties);
        if (loggable.containsKey("sasl.jaas.config")) {
            loggable.put("sasl.jaas.config", "****");
        }
        return loggable;
    }

    //region consumer
    private KafkaConsumer<String, String> getConsumer() {
        // The same consumer keeps its subscription, assignment, position and paused partitions
        // from one read to the next in this session.
        if (myConsumer == null) {
            Logger.debug("Creating consumer client with following properties:\n{}", loggableProperties());
            myConsumer = new KafkaConsumer<>(connectionProperties);
        }
        return myConsumer;
    }

    private KafkaProducer<String, String> getProducer() {
        if (myProducer == null) {
            Logger.debug("Creating producer client with following properties:\n{}", loggableProperties());
            // Created on the first write and reused for every later write in the session.
            myProducer = new KafkaProducer<>(connectionProperties);
        }
        return myProducer;
    }

    private AdminClient getAdminClient() {
        if (myAdminClient == null) {
            Logger.debug("Creating admin client with following properties:\n{}", loggableProperties());
            // Shared by listTopics, createTopic and deleteTopic.
            myAdminClient = AdminClient.create(connectionProperties);
        }
        return myAdminClient;
    }

    /**
     * Steps run in a fixed order: assignment, resuming paused partitions, seeking, polling, then
     * filtering. Any failure along the way is logged and rethrown wrapped, with the original cause
     * kept.
     */
    public synchronized KafkaReadResponse read(SearchFilter searchFilter) throws Exception {
        Logger.debug("Getting consumer client");
        KafkaConsumer<String, String> consumer = getConsumer();

        try {
            Collection<TopicPartition> assignment;

            if (connectionProperties.containsKey(ConsumerConfig.GROUP_ID_CONFIG)) {
                assignment = automaticallyAssignPartitions(consumer, searchFilter);
            } else {
                assignment = manuallyAssignPartitions(consumer, searchFilter);
            }

            consumer.resume(consumer.paused()); // partitions paused by an earlier read of this session
            // The ranges are keyed by partition number alone, because every assigned partition
            // belongs to the one searched topic.
            HashMap<Integer, PartitionOffsetRange> partitionOffsetRanges = seekToNecessaryOffsets(consumer, assignment, searchFilter);

            // getKafkaMessages removes entries from this map as partitions pass their end offset,
            // so the map is not reused after this call.
            List<KafkaMessage> kafkaMessages = getKafkaMessages(searchFilter, consumer, partitionOffsetRanges);

            List<KafkaMessage> filteredKafkaMessages = filterMessages(searchFilter, kafkaMessages);

            return new KafkaReadResponse(filteredKafkaMessages);
        } catch (Exception e) {
            Logger.error("Unable to list messages from Kafka");
            Logger.error(e);
            throw new Exception("Unable to list messages from Kafka", e);
        }
    }

    /**
     * Window for one partition: startOffset is where the consumer was positioned, and endOffset is
     * the last offset still accepted, with -1 meaning no upper bound.
     */
    static class PartitionOffsetRange {
        int partition;
        long startOffset;
        long endOffset;

        PartitionOffsetRange(int partition, long startOffset, long endOffset) {
            this.partition = partition;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }
    }

    /**
     * A partition filter of -1 selects every partition of the topic; any other value keeps at most
     * that single partition. assign replaces whatever the consumer was assigned before.
     */
    private static Collection<TopicPartition> manuallyAssignPartitions(KafkaConsumer<String, String> consumer, SearchFilter searchFilter) {
        Collection<TopicPartition> assignment = consumer.partitionsFor(searchFilter.topic).stream()
                .peek(partitionInfo -> Logger.trace("Got from Kafka: " + partitionInfo.toString()))
                .filter(partitionInfo -> searchFilter.partition == -1 || partitionInfo.partition() == searchFilter.partition)
                .map(partitionInfo -> new TopicPartition(searchFilter.topic, partitionInfo.partition()))
                .collect(Collectors.toList());
        consumer.assign(assignment);
        Logger.debug("Manual assignment successful with {} partitions", assignment.size());
        Logger.trace("Partitions assigned: " + assignment);
        return assignment;
    }

    private static Collection<TopicPartition> automaticallyAssignPartitions(KafkaConsumer<String, String> consumer, SearchFilter searchFilter) {
        // subscribe replaces any earlier subscription of this consumer rather than adding to it.
        consumer.subscribe(Collections.singletonList(searchFilter.topic));
        consumer.poll(DEFAULT_TIMEOUT); // the group assigns partitions only within a poll
        // Records returned by the poll above are not kept; the seeks that follow reposition every
        // assigned partition before real polling starts.
        Collection<TopicPartition> assignment = consumer.assignment();
        Logger.debug("Automatic assignment successful with {} partitions", assignment.size());
        Logger.trace("Partitions assigned: " + assignment);
        return assignment;
    }

    /**
     * Exactly one of four modes applies, checked in priority order: exact offset, tail count,
     * start date, then whole partitions. An offset therefore overrides tailOffsets and dates for
     * seeking, though filterMessages still applies them afterwards.
     */
    private static HashMap<Integer, PartitionOffsetRange> seekToNecessaryOffsets(KafkaConsumer<String, String> consumer, Collection<TopicPartition> assignment, SearchFilter searchFilter) {
        HashMap<Integer, PartitionOffsetRange> partitionOffsetRanges = new HashMap<>();

        // In case we want just from one offset
        if (searchFilter.offset != -1) {
            // Start and end are the same offset on every assigned partition. With offset 42,
            // getKafkaMessages keeps record 42 and pauses the partition when record 43 arrives.
            assignment.forEach(topicPartition -> {
                Logger.debug("Seeking to offset {} on partition {}", searchFilter.offset, topicPartition.partition());
                consumer.seek(topicPartition, searchFilter.offset);
                partitionOffsetRanges.put(topicPartition.partition(), new PartitionOffsetRange(topicPartition.partition(), searchFilter.offset, searchFilter.offset));
            });
        }

        // In case we want the last x offsets in each partition
        else if (searchFilter.tailOffsets > 0) {
            // position after seekToEnd gives the next offset to be written. With tailOffsets 10
            // and an end of 25, the seek goes to 15 and offsets up to 25 are accepted; with an end
            // of 4, the start clamps to 0.
            consumer.seekToEnd(assignment);
            assignment.forEach(topicPartition -> {
                long currentOffset = consumer.position(topicPartition);
                long startOffset = Math.max(currentOffset - searchFilter.tailOffsets, 0);
                Logger.debug("Seeking to offset {} on partition {}", startOffset, topicPartition.partition());
                consumer.seek(topicPartition, startOffset);
                partitionOffsetRanges.put(topicPartition.partition(), new PartitionOffsetRange(topicPartition.partition(), startOffset, currentOffset));
            });
        }

        // In case we want search by date interval
        else if (searchFilter.dateStart != -1) {
            HashMap<TopicPartition, Long> timestampMap = new HashMap<>();
            assignment.forEach(topicPartition -> timestampMap.put(topicPartition, searchFilter.dateStart));
            // For each partition, offsetsForTimes yields the earliest offset whose timestamp is at
            // or after the given time, or null when no such message exists.
            Map<TopicPartition, OffsetAndTimestamp> offsetAndTimestampMapStart = consumer.offsetsForTimes(timestampMap);
            Map<TopicPartition, OffsetAndTimestamp> offsetAndTimestampMapEnd = null;
            if (searchFilter.dateEnd != -1) {
                // The same map is reused: every assigned key is overwritten with dateEnd, which is
                // sound because the start lookup has already returned.
                assignment.forEach(topicPartition -> timestampMap.put(topicPartition, searchFilter.dateEnd));
                offsetAndTimestampMapEnd = consumer.offsetsForTimes(timestampMap);
            }

            Map<TopicPartition, OffsetAndTimestamp> finalOffsetAndTimestampMapEnd = offsetAndTimestampMapEnd;
            assignment.forEach(topicPartition -> {
                OffsetAndTimestamp offsetAndTimestamp = offsetAndTimestampMapStart.get(topicPartition);
                // Either we have upper limit set in capabilities, or we didn't fully set upper limit in capabilities and neither has any message yet
                long endOffset = finalOffsetAndTimestampMapEnd != null ? finalOffsetAndTimestampMapEnd.get(topicPartition) != null ? finalOffsetAndTimestampMapEnd.get(topicPartition).offset() : -1 : -1;

                // If we have timestamp record
                if (offsetAndTimestamp != null) {
                    long startOffset = offsetAndTimestampMapStart.get(topicPartition).offset();
                    Logger.debug("Seeking to offset {} on partition {}", startOffset, topicPartition.partition());
                    consumer.seek(topicPartition, startOffset);
                    partitionOffsetRanges.put(topicPartition.partition(), new PartitionOffsetRange(topicPartition.partition(), startOffset, endOffset));
                } else {
                    Logger.debug("No message of partition {} is at or after specified start date, seeking to its end", topicPartition.partition());
                    consumer.seekToEnd(Collections.singletonList(topicPartition));
                    // Starting at the end, this partition only yields messages written during the
                    // read, and those are still subject to the date filter.
                    partitionOffsetRanges.put(topicPartition.partition(), new PartitionOffsetRange(topicPartition.partition(), consumer.position(topicPartition), endOffset));
                }
            });
        }

        // In case we want the whole partitions from beginning
        else {
            Logger.debug("Seeking to beginning on all partitions");
            // Partitions are read from their beginning with no end bound, so only maxCount, an
            // empty poll or an error stops the loop.
            consumer.seekToBeginning(assignment);
            assignment.forEach(topicPartition -> {
                long currentOffset = consumer.position(topicPartition);
                long startOffset = Math.max(currentOffset - searchFilter.tailOffsets, 0);
                partitionOffsetRanges.put(topicPartition.partition(), new PartitionOffsetRange(topicPartition.partition(), startOffset, -1));
            });
        }

        return partitionOffsetRanges;
    }

    /**
     * Polls until maxCount records are kept, a poll comes back empty within DEFAULT_TIMEOUT, or
     * every partition has passed its end offset. Records are counted before date filtering, so
     * maxCount caps the raw collection and not the final result.
     */
    private static List<KafkaMessage> getKafkaMessages(SearchFilter searchFilter, KafkaConsumer<String, String> consumer, HashMap<Integer, PartitionOffsetRange> offsetRanges) {
        List<KafkaMessage> kafkaMessages = new ArrayList<>();

        int pollRound = 0;
        Logger.debug("Starting polling loop");
        while (kafkaMessages.size() < searchFilter.maxCount) {
            ConsumerRecords<String, String> newRecords = consumer.poll(DEFAULT_TIMEOUT);
            pollRound++;

            // If the poll returned no records, Kafka drained (or connection problems)
            if (newRecords.isEmpty()) {
                Logger.trace("Received records are empty stopping any further polling");
                break;
            }

            Logger.debug("Poll round {} Received from Kafka: {} messages", pollRound, newRecords.count());

            for (ConsumerRecord<String, String> record : newRecords) {
                // Checked before each record, so the list never grows past maxCount even when a
                // single poll returns more records.
                if (kafkaMessages.size() >= searchFilter.maxCount) {
                    Logger.debug("Total messages in my buffer after all rounds {} messages", kafkaMessages.size());
                    return kafkaMessages;
                }

                // Later records in the same batch from a partition that was just closed land here
                // and are skipped.
                if (offsetRanges.get(record.partition()) == null) {
                    continue;
                }

                // If we no longer want messages from this partition
                if (offsetRanges.get(record.partition()).endOffset != -1 && record.offset() > offsetRanges.get(record.partition()).endOffset) {
                    Logger.trace("Received too young message on partition: {}, offset: {}, timestamp: {}, headers: {}, ignoring any other messages from that partition and pausing receiving from it for next polls", record.partition(), record.offset(), record.timestamp(), record.headers());
                    TopicPartition topicPartitionToRemove = new TopicPartition(record.topic(), record.partition());
                    consumer.pause(Collections.singletonList(topicPartitionToRemove));
                    offsetRanges.remove(record.partition());

                    // Once every partition has been closed there is nothing left to wait for, so
                    // the loop exits without another poll.
                    if (offsetRanges.isEmpty()) {
                        Logger.trace("All partitions delivered all expected results, stopping any polling");
                        Logger.debug("Total messages in my buffer after all rounds {} messages", kafkaMessages.size());
                        return kafkaMessages;
                    }
                }
                // If it still may be interesting message
                else {
                    kafkaMessages.add(new KafkaMessage(record));
                    Logger.trace("Received message on partition: {}, offset: {}, timestamp: {}, headers: {}", record.partition(), record.offset(), record.timestamp(), record.headers());
                }
            }
            Logger.debug("Total messages in my buffer after this round: {} messages", kafkaMessages.size());
        }

        Logger.debug("Total messages in my buffer after all rounds {} messages", kafkaMessages.size());
        return kafkaMessages;
    }

    /**
     * Missing bounds become 0 and now plus MAX_ALLOWED_FUTURE, so an unbounded search still drops
     * timestamps further ahead than that. The output is always ordered by ascending timestamp.
     */
    private static List<KafkaMessage> filterMessages(SearchFilter searchFilter, List<KafkaMessage> kafkaMessages) {
        Logger.debug("All messages received, applying additional filters");

        long limit = searchFilter.maxCount;
        long dateStart = searchFilter.dateStart == -1 ? 0 : searchFilter.dateStart;
        long dateEnd = searchFilter.dateEnd == -1 ? Instant.now().plusMillis(SearchFilter.MAX_ALLOWED_FUTURE).toEpochMilli() : searchFilter.dateEnd;

        // In case only last x messages ordered by timestamp are required within date range, max count is limit
        if (searchFilter.tailOffsets > 0) {
            Logger.debug("Filtering {} last messages ordered by timestamp within {} - {} and staying within max count {}", searchFilter.tailOffsets, Instant.ofEpochMilli(dateStart).toString(), Instant.ofEpochMilli(dateEnd).toString(), limit);
            // Sorts newest first, applies the window, keeps min(tailOffsets, maxCount), then sorts
            // back to oldest first. With tailOffsets 3 and timestamps 5, 1, 9, 7, this gives 9, 7,
            // 5, 1, keeps 9, 7, 5 and returns 5, 7, 9. The tail count here spans all partitions
            // together, while seeking applied it per partition.
            kafkaMessages = kafkaMessages.stream()
                    .sorted(Comparator.comparingLong(o -> -o.timestamp))
                    .filter(kafkaMessage -> kafkaMessage.timestamp >= dateStart && kafkaMessage.timestamp <= dateEnd)
                    .limit(Math.min(searchFilter.tailOffsets, limit))
                    .sorted(Comparator.comparingLong(o -> o.timestamp))
                    .collect(Collectors.toList());
        }

        // In other cases we want all messages ordered by timestamp within a date range, max count is limit
        else {
            Logger.debug("Filtering max {} messages within {} - {} ordered by timestamp", limit, Instant.ofEpochMilli(dateStart).toString(), Instant.ofEpochMilli(dateEnd).toString());
            // Sorting merges the messages of all partitions into one timeline before the window
            // and the limit apply.
            kafkaMessages = kafkaMessages.stream()
                    .sorted(Comparator.comparingLong(o -> o.timestamp))
                    .filter(kafkaMessage -> kafkaMessage.timestamp >= dateStart && kafkaMessage.timestamp <= dateEnd)
                    .limit(limit)
                    .collect(Collectors.toList());
        }

        Logger.debug("Final result set has {} messages, sending back to client", kafkaMessages.size());
        return kafkaMessages;
    }
    //endregion

    //region producer
    public synchronized KafkaWriteResponse write(Record record) throws Exception {
        Logger.debug("Getting producer client");
        KafkaProducer<String, String> producer = getProducer();

        try {
            Logger.debug("Sending new message with key {}, partitionId {} and length {} to topic {}", record.key, record.partitionId, record.message.length(), record.topic);
            // get blocks until the send completes, which turns the asynchronous send into a
            // synchronous write.
            RecordMetadata recordMetadata = producer.send(record.toProducerRecord()).get();
            Logger.debug("Message seems accepted on partition {}", recordMetadata.partition());
            return new KafkaWriteResponse(recordMetadata);
        } catch (InterruptedException | ExecutionException | KafkaException e) {
            Logger.error("Unable to write message to Kafka");
            Logger.error(e);
            throw new Exception("Unable to write message to Kafka: " + e.getMessage(), e);
        }
    }
    //endregion

    //region admin
    public synchronized KafkaListResponse listTopics() throws Exception {
        Logger.debug("Getting admin client");
        Admin adminClient = getAdminClient();

        try {
            Logger.debug("Getting list of available topics");
            // Blocks until the broker answers; listings comes from the listTopics call with
            // default options.
            Collection<TopicListing> topicListings = adminClient.listTopics().listings().get();
            Logger.debug("Got {} topics, sending back to client", topicListings.size());
            return new KafkaListResponse(topicListings);
        } catch (InterruptedException | ExecutionException e) {
            Logger.error("Unable to list topics in Kafka");
            Logger.error(e);
            throw new Exception("Unable to list topics in Kafka", e);
        }
    }

    /**
     * Creates one topic with the requested partition count and replication factor 1, then blocks
     * until the broker confirms. A broker-side refusal, such as an existing topic, arrives as an
     * ExecutionException and is rethrown wrapped.
     */
    public synchronized void createTopic(String topic, int numPartitions) throws Exception {
        Logger.debug("Getting admin client");
        Admin adminClient = getAdminClient();

        List<NewTopic> newTopics = new ArrayList<>();
        newTopics.add(new NewTopic(topic, numPartitions, (short) 1));

        try {
            Logger.debug("Creating topic {}", topic);
            adminClient.createTopics(newTopics).all().get();
            Logger.debug("Topic creation seems successful");
        } catch (InterruptedException | ExecutionException e) {
            Logger.error("Unable to create topic in Kafka");
            Logger.error(e);
            throw new Exception("Unable to create topic in Kafka", e);
        }
    }

    /**
     * Deletes a single topic and blocks until the broker confirms; broker-side failures arrive as
     * an ExecutionException and are rethrown wrapped.
     */
    public synchronized void deleteTopic(String topic) throws Exception {
        Logger.debug("Getting admin client");
        Admin adminClient = getAdminClient();

        List<String> topics = new ArrayList<>();
        topics.add(topic);

        try {
            Logger.debug("Deleting topic {}", topic);
            adminClient.deleteTopics(topics).all().get();
            Logger.debug("Topic deletion seems successful");
        } catch (InterruptedException | ExecutionException e) {
            throw new Exception("Unable to delete topic in Kafka", e);
        }
    }
    //endregion
}
