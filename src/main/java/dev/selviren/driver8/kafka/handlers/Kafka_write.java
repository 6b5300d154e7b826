/*
 * Handles the Kafka write path: it copies topic, key, message and an optional partition id from
 * the POST parameters into a Record, requires topic and message, and sends back the result of
 * writing that record through the session's Kafka adapter.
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
import dev.selviren.driver8.kafka.adapters.Record;

public class Kafka_write implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-kafka/write";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);
        Record record = new Record();
        record.topic = (String) request.postParams.get("topic");
        // key is optional; when absent it stays null.
        record.key = (String) request.postParams.get("key");
        record.message = (String) request.postParams.get("message");
        Object partitionId = request.postParams.get("partitionId");
        // An absent or null partitionId leaves the partition unset; a number is narrowed with
        // intValue, e.g. 3.0 gives 3.
        record.partitionId = partitionId == null ? null : ((Number) partitionId).intValue();
        // These checks run after the casts, so a non-string topic or message fails with
        // ClassCastException before any assertion runs.
        Assert.assertNotNull("topic must be specified in the payload under the key 'topic'", record.topic);
        Assert.assertNotNull("message must be specified in the payload under the key 'message'", record.message);

        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.write(record)));
    }
}
