/*
 * Registers a rule sent by a WebDriver client: the handler reads the payload's "rule" and optional
 * "replaceIfExists" flag, passes both to the shared JamulatorAdapter, and writes the adapter's
 * result back on the request channel.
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

public class Jamulator_addRule implements WebDriverRequestHandler {

    private final JamulatorAdapter jamulatorAdapter;

    public Jamulator_addRule() {
        // The adapter is fetched once per handler instance and reused for every request it
        // handles.
        jamulatorAdapter = JamulatorAdapter.getInstance();
    }

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/addRule";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {

        RestRequestHandler.logHandling(request);

        Object rule = request.postParams.get("rule");
        // An absent flag defaults to false; a present value that is not a Boolean fails this cast
        // with a ClassCastException before the null check below runs.
        boolean replaceIfExists = (boolean)request.postParams.getOrDefault("replaceIfExists", false);

        Assert.assertNotNull("rule must be specified in the payload under the key 'rule'", rule);

        RestHandler.sendBackWD(request.channel, new RestResponse(jamulatorAdapter.addRule(rule, replaceIfExists)));
    }
}
