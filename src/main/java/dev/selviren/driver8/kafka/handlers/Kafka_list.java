/*
 * WebDriver request handler for the Kafka list path: it logs the request, gets the Kafka adapter
 * of the request's session and sends the adapter's topic listing back on the request's channel.
 */
package dev.selviren.driver8.kafka.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.kafka.adapters.KafkaAdapter;

public class Kafka_list implements WebDriverRequestHandler {

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-kafka/list";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        KafkaAdapter kafkaAdapter = KafkaAdapter.get(request.session);

        // Whatever listTopics returns becomes the response body; exceptions propagate out of
        // handle.
        RestHandler.sendBackWD(request.channel, new RestResponse(kafkaAdapter.listTopics()));
    }
}
