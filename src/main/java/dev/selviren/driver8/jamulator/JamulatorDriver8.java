/*
 * Entry point and initialiser for the Jamulator module. main starts the base Driver8 with this
 * class as its only initialiser. initialise then registers the rule-management REST handlers on
 * the shared router and starts a separate JamServer, built around the shared request handler, on a
 * configurable port.
 */
package dev.selviren.driver8.jamulator;

import dev.selviren.driver8.base.Driver8;
import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.jamulator.handlers.Jamulator_addRule;
import dev.selviren.driver8.jamulator.handlers.Jamulator_deleteRule;
import dev.selviren.driver8.jamulator.handlers.Jamulator_getLogs;
import dev.selviren.driver8.jamulator.handlers.Jamulator_getRule;
import dev.selviren.driver8.jamulator.handlers.Jamulator_getRules;
import dev.selviren.driver8.jamulator.handlers.Jamulator_ruleState;
import dev.selviren.driver8.jamulator.http.JamRequestHandler;
import dev.selviren.driver8.jamulator.http.JamServer;

import org.tinylog.Logger;

public class JamulatorDriver8 implements Driver8Initialiser {

  public static void main(String[] args) {
    JamulatorDriver8 myself = new JamulatorDriver8();
    Driver8 driver8 = new Driver8();
    Driver8Initialiser[] driver8Initialisers = {myself};
    driver8.startup(driver8Initialisers);
  }

  @Override
  public void initialise() {

    Logger.info("Registering " + getClass().getSimpleName() + " routes");
    // Read from the JAM_PORT setting, falling back to 4488 when it is not configured.
    int port = Utils.getConfiguration("JAM_PORT", 4488);

    // Each registerHandler call returns the router, which is what lets the six registrations
    // chain.
    RestRouter.getInstance().registerHandler(Jamulator_addRule.class).registerHandler(Jamulator_deleteRule.class)
        .registerHandler(Jamulator_getRules.class).registerHandler(Jamulator_getLogs.class)
        .registerHandler(Jamulator_ruleState.class).registerHandler(Jamulator_getRule.class);

    // Started only after the routes are registered, using the request handler singleton.
    new JamServer(JamRequestHandler.getInstance(), port).startOnBackground();
  }
}
