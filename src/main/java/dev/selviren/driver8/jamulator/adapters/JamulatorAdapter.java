/*
 * Sits between the REST handlers and JamulatorRuleManager. Rule data arrives as generic objects or
 * names and is converted or passed to the manager. An edit failure reported as
 * JamulatorEditException becomes a JamulatorEditResponse with success false and the exception
 * message, instead of propagating. The single instance wraps the manager's own singleton.
 */
package dev.selviren.driver8.jamulator.adapters;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.responses.JamulatorEditResponse;
import dev.selviren.driver8.jamulator.service.JamulatorEditException;
import dev.selviren.driver8.jamulator.service.JamulatorRuleManager;

import javax.script.ScriptException;

import org.tinylog.Logger;

public class JamulatorAdapter {

  private static final JamulatorAdapter instance = new JamulatorAdapter(JamulatorRuleManager.getInstance());

  public static JamulatorAdapter getInstance() {
    return instance;
  }

  /**
   * JavaTimeModule lets date and time fields convert. Unknown properties are ignored rather than
   * rejected, so extra fields in a submitted rule do not fail the conversion.
   */
  static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private final JamulatorRuleManager ruleManager;

  private JamulatorAdapter(JamulatorRuleManager ruleManager) {
    this.ruleManager = ruleManager;
  }

  public JamulatorEditResponse addRule(Object rule, boolean replaceIfExists) throws ScriptException {
    // Conversion happens outside the try block, so a rule that cannot be mapped raises Jackson's
    // IllegalArgumentException to the caller instead of producing a failed response.
    JamulatorRule jamulatorRule = MAPPER.convertValue(rule, JamulatorRule.class);
    try {
      Logger.trace("[{}] Entering lock - add rule", Thread.currentThread().getName());
      ruleManager.addRule(jamulatorRule, replaceIfExists);
      Logger.trace("[{}] Leaving lock - add rule", Thread.currentThread().getName());
      return new JamulatorEditResponse(true, null);
    } catch (JamulatorEditException e) {
      return new JamulatorEditResponse(false, e.getMessage());
    }

  }

  public JamulatorEditResponse deleteRule(String ruleName, boolean ignoreMissing) {
    try {
      ruleManager.deleteRule(ruleName, ignoreMissing);
      return new JamulatorEditResponse(true, null);
    } catch (JamulatorEditException e) {
      return new JamulatorEditResponse(false, e.getMessage());
    }

  }

  public JamulatorEditResponse changeRuleState(String ruleName, String ruleAction, boolean ignoreMissing) {
    try {
      // Only "enable" and "disable" reach the manager.
      switch (ruleAction) {
        case "enable" -> ruleManager.enableRule(ruleName, ignoreMissing);
        case "disable" -> ruleManager.disableRule(ruleName, ignoreMissing);
      }
      return new JamulatorEditResponse(true, null);
    } catch (JamulatorEditException e) {
      return new JamulatorEditResponse(false, e.getMessage());
    }
  }

}
