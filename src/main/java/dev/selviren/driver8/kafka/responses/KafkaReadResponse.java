/*
 * Response whose value is the given list of read messages, stored as given.
 */
package dev.selviren.driver8.kafka.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class KafkaReadResponse extends ResponseWithValue<List<KafkaMessage>> {

    public KafkaReadResponse(List<KafkaMessage> messages) {
        value = messages;
    }
}
