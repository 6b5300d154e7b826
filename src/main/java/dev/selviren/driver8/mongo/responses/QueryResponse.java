package dev.selviren.driver8.mongo.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class QueryResponse extends ResponseWithValue<List<String>> {

    public QueryResponse(List<String> documents) {
        value = documents;
    }
}
