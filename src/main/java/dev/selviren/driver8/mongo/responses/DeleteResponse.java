/*
 * Turns a driver DeleteResult into the response value: whether the server acknowledged the delete,
 * and how many documents it removed.
 */
package dev.selviren.driver8.mongo.responses;

import com.mongodb.client.result.DeleteResult;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

public class DeleteResponse extends ResponseWithValue<DeleteResponse.DeleteValue> {

    public DeleteResponse(DeleteResult deleteResult) {
        value = new DeleteValue(deleteResult);
    }

    public static class DeleteValue {
        public boolean acknowledged;
        public long deletedCount;

        public DeleteValue(DeleteResult deleteResult) {
            this.acknowledged = deleteResult.wasAcknowledged();
            // For an unacknowledged result, the MongoDB driver's getDeletedCount throws, so
            // building the response fails instead of reporting a count.
            this.deletedCount = deleteResult.getDeletedCount();
        }
    }
}
