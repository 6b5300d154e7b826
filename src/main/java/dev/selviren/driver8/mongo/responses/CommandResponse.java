/*
 * Packs a command's outcome into the response value: a success flag, a list of collection names
 * and an index name, each stored exactly as passed, with no null checks.
 */
package dev.selviren.driver8.mongo.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class CommandResponse extends ResponseWithValue<CommandResponse.CommandValue> {

    public CommandResponse(boolean success, List<String> collections, String index) {
        value = new CommandValue(success, collections, index);
    }

    public static class CommandValue {
        public boolean success;
        public List<String> collections;
        public String index;

        public CommandValue(boolean success, List<String> collections, String index) {
            this.success = success;
            // The caller's list is kept by reference, not copied, so later changes to it show in
            // the response.
            this.collections = collections;
            this.index = index;
        }
    }
}
