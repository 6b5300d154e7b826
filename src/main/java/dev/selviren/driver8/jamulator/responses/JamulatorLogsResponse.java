/*
 * Wraps a list of request log records as the response value, passing the caller's list through as
 * given.
 */
package dev.selviren.driver8.jamulator.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;
import dev.selviren.driver8.jamulator.engine.RequestLogRecord;

import java.util.List;

public class JamulatorLogsResponse extends ResponseWithValue<List<RequestLogRecord>> {
    public JamulatorLogsResponse(List<RequestLogRecord> requestLogs) {
        value = requestLogs;
    }
}
