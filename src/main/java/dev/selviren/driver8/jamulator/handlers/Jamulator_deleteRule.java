/*
 * Removes a named rule on a WebDriver request: the handler reads "ruleName" and optional
 * "ignoreMissing" from the payload, asserts the name is present, and sends back whatever
 * JamulatorAdapter.deleteRule returns.
 */
package dev.selviren.driver8.jamulator.handlers;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.jamulator.adapters.JamulatorAdapter;

public class Jamulator_deleteRule implements WebDriverRequestHandler {


    private final JamulatorAdapter jamulatorAdapter;

    public Jamulator_deleteRule() {
        jamulatorAdapter = JamulatorAdapter.getInstance();
    }

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/deleteRule";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {

        RestRequestHandler.logHandling(request);

        // A "ruleName" value that is not a String fails this cast with a ClassCastException before
        // the assertion can report it.
        String ruleName = (String)request.postParams.get("ruleName");
        // When the key is absent the adapter receives false; a non-boolean value fails the cast
        // before anything is deleted.
        boolean ignoreMissing = (boolean)request.postParams.getOrDefault("ignoreMissing", false);

        Assert.assertNotNull("rule name must be specified in the payload under the key 'ruleName'", ruleName);

        RestHandler.sendBackWD(request.channel, new RestResponse(jamulatorAdapter.deleteRule(ruleName, ignoreMissing)));
    }
}
