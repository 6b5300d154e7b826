/*
 * Carries aggregation result documents, given as a list of strings, in a string-list response.
 */
package dev.selviren.driver8.mongo.responses;

import dev.selviren.driver8.base.webdriver.responses.StringListResponse;

import java.util.List;

public class AggregationResponse extends StringListResponse {

    public AggregationResponse(List<String> documents) {
        super(documents);
    }
}
