/*
 * Wraps a MongoDB UpdateResult as the WebDriver response value, copying its acknowledgement, its
 * counts and the upserted id as a string.
 */
package dev.selviren.driver8.mongo.responses;

import com.mongodb.client.result.UpdateResult;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

public class UpdateResponse extends ResponseWithValue<UpdateResponse.UpdateValue> {

    public UpdateResponse(UpdateResult updateResult) {
        value = new UpdateValue(updateResult);
    }

    public static class UpdateValue {
        public boolean acknowledged;
        public long matchedCount;
        public long modifiedCount;
        public String upsertedId;

        public UpdateValue(UpdateResult updateResult) {
            this.acknowledged = updateResult.wasAcknowledged();
            this.matchedCount = updateResult.getMatchedCount();
            this.modifiedCount = updateResult.getModifiedCount();
            // Null when no document was upserted; otherwise an ObjectId becomes its hex string and
            // an Int32 id 5 becomes "5".
            this.upsertedId = updateResult.getUpsertedId() == null ? null : InsertResponse.idString(updateResult.getUpsertedId());
        }
    }
}
