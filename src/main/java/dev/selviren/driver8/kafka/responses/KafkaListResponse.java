package dev.selviren.driver8.kafka.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.TopicListing;

public class KafkaListResponse extends ResponseWithValue<List<String>> {

    public KafkaListResponse(Collection<TopicListing> topicListings) {
        value = topicListings.stream().map(TopicListing::name).sorted().collect(Collectors.toList());
    }
}
