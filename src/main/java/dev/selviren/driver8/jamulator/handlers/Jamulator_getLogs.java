/*
 * Answers a WebDriver request with the unmatched HTTP log records held by the shared
 * HttpLogManager, wrapped in a JamulatorLogsResponse.
 */
package dev.selviren.driver8.jamulator.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.jamulator.responses.JamulatorLogsResponse;
import dev.selviren.driver8.jamulator.service.HttpLogManager;

public class Jamulator_getLogs implements WebDriverRequestHandler {

    private final HttpLogManager httpLogManager;

    public Jamulator_getLogs() {
        httpLogManager = HttpLogManager.getInstance();
    }

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/getLogs";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {

        RestRequestHandler.logHandling(request);

        // The payload is not read, so no filter or paging applies; the records are taken from the
        // log manager at the moment of the call.
        RestHandler.sendBackWD(request.channel, new RestResponse(new JamulatorLogsResponse(httpLogManager.getUnmatchedLogRecords())));
    }
}
