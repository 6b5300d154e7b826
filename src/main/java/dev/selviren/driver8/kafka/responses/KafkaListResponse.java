/*
 * String-list response holding the names of the given topic listings, sorted in natural ascending
 * order.
 */
package dev.selviren.driver8.kafka.responses;

import dev.selviren.driver8.base.webdriver.responses.StringListResponse;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.TopicListing;

public class KafkaListResponse extends StringListResponse {

    public KafkaListResponse(Collection<TopicListing> topicListings) {
        super(topicListings.stream().map(TopicListing::name).sorted().collect(Collectors.toList()));
    }
}
