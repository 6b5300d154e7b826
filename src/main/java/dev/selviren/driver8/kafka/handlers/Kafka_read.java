/*
 * Handles the Kafka read path: it builds a SearchFilter from the POST parameters, taking the
 * filter's own default for each criterion that is missing, requires a topic, and sends back what
 * the session's Kafka adapter reads with that filter.
 */
package dev.selviren.driver8.kafka.handlers;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.kafka.adapters.KafkaAdapter;
import dev.selviren.driver8.kafka.adapters.SearchFilter;

public class Kafka_read implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-kafka/read";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        SearchFilter searchFilter = new SearchFilter();
        searchFilter.topic = (String) request.postParams.get("topic");
        // Going through Number accepts any numeric JSON type, e.g. 2.7 becomes partition 2; a key
        // sent with a null value makes intValue throw NullPointerException, and a non-number value
        // throws ClassCastException.
        searchFilter.partition = ((Number) request.postParams.getOrDefault("partition", searchFilter.partition)).intValue();
        searchFilter.offset = ((Number) request.postParams.getOrDefault("offset", searchFilter.offset)).longValue();
        searchFilter.tailOffsets = ((Number) request.postParams.getOrDefault("tailOffsets", searchFilter.tailOffsets)).longValue();
        searchFilter.dateStart = ((Number) request.postParams.getOrDefault("dateStart", searchFilter.dateStart)).longValue();
        searchFilter.dateEnd = ((Number) request.postParams.getOrDefault("dateEnd", searchFilter.dateEnd)).longValue();
        // A value beyond int range is truncated by intValue, not clamped, e.g. 4294967297 becomes
        // 1.
        searchFilter.maxCount = ((Number) request.postParams.getOrDefault("maxCount", searchFilter.maxCount)).intValue();
        // Checked after all numeric parsing, so a malformed number fails before a missing topic is
        // reported.
        Assert.assertNotNull("topic must be specified in the payload under the key 'topic'", searchFilter.topic);

        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.read(searchFilter)));
    }
}
