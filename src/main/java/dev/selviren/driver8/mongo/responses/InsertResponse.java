package dev.selviren.driver8.mongo.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class InsertResponse extends ResponseWithValue<InsertResponse.InsertValue> {

    public InsertResponse(List<String> insertedIds, boolean acknowledged) {
        value = new InsertValue(insertedIds, acknowledged);
    }

    public static class InsertValue {
        public List<String> insertedIds;
        public boolean acknowledged;

        public InsertValue(List<String> insertedIds, boolean acknowledged) {
            this.insertedIds = insertedIds;
            this.acknowledged = acknowledged;
        }
    }
}
