/*
 * Looks up one rule by the payload's "ruleName" in the cached rule repository and returns it as a
 * JamulatorRuleResponse, which also receives the HttpLogManager. An unknown name ends the handler
 * with an IllegalArgumentException.
 */
package dev.selviren.driver8.jamulator.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.repository.RuleRepositoryCached;
import dev.selviren.driver8.jamulator.responses.JamulatorRuleResponse;
import dev.selviren.driver8.jamulator.service.HttpLogManager;

public class Jamulator_getRule implements WebDriverRequestHandler {


    private final HttpLogManager httpLogManager;
    private final RuleRepositoryCached ruleRepository;

    public Jamulator_getRule() {
        ruleRepository = RuleRepositoryCached.getInstance();
        httpLogManager = HttpLogManager.getInstance();
    }

    @Override
    public String getPathPattern() {
        return Session.regexpPrefix + "/pn5-jamulator/getRule";
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {

        // The name is not asserted here: a missing key yields null, which is passed to findByName
        // as is.
        final String name = (String)request.postParams.get("ruleName");

        JamulatorRule rule = ruleRepository.findByName(name).orElseThrow(() -> new IllegalArgumentException("Rule with name " + name + " not found"));

        // Logging comes after the lookup, so a request for an unknown rule throws before it is
        // logged.
        RestRequestHandler.logHandling(request);

        RestHandler.sendBackWD(request.channel, new RestResponse(new JamulatorRuleResponse(rule, httpLogManager)));
    }
}
