package dev.selviren.driver8.mongo.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Carries the inserted ids as strings, in the form idString gives them.
 */
public class InsertResponse extends ResponseWithValue<InsertResponse.InsertValue> {

    public InsertResponse(List<String> insertedIds, boolean acknowledged) {
        value = new InsertValue(insertedIds, acknowledged);
    }

    // an id as its document holds it: an ObjectId's hex string, a string itself, any other value as its JSON (a number's digits)
    public static String idString(BsonValue id) {
        if (id.isObjectId()) {
            return id.asObjectId().getValue().toHexString();
        }
        if (id.isString()) {
            return id.asString().getValue();
        }
        String json = new BsonDocument("_id", id).toJson();
        // Cuts the value out of the one-field document JSON: {"_id": 5} gives 5. This relies on
        // "_id" holding no colon and on the single space after it.
        return json.substring(json.indexOf(':') + 2, json.length() - 1);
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
