/*
 * Builds the listing payload for rules: each active rule and each disabled rule becomes a name, id
 * and active flag, with active rules first and disabled ones appended after them. A fuller
 * per-rule record type is also declared here, carrying the rule's scripts, resources, remaining
 * count, expiry and log records.
 */
package dev.selviren.driver8.jamulator.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;
import dev.selviren.driver8.jamulator.engine.RequestLogRecord;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.service.HttpLogManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JamulatorListResponse extends ResponseWithValue<List<JamulatorListResponse.RuleRecordBase>> {


  public JamulatorListResponse(Collection<JamulatorRule> rules, Collection<JamulatorRule> disabledRules, HttpLogManager httpLogManager) {
    value = rules.stream()
            .map(rule -> new JamulatorListResponse.RuleRecordBase(rule, true)).collect(Collectors.toList());
    List<JamulatorListResponse.RuleRecordBase> disabledRulesValue =
            disabledRules.stream().map(rule -> new JamulatorListResponse.RuleRecordBase(rule, false)).collect(Collectors.toList());
    // Disabled entries are added to the list built from the active rules. The response order is
    // therefore all active rules, then all disabled rules, each group in its collection's
    // iteration order.
    value.addAll(disabledRulesValue);
  }

  public static class RuleRecordBase {
    public String name;
    public String id;
    public Boolean active;

    /**
     * The id is the rule id's string form, and the active flag comes from the caller, not from the
     * rule.
     */
    public RuleRecordBase(JamulatorRule rule, boolean active) {
      this.name = rule.getName();
      this.active = active;
      this.id = rule.getId().toString();
    }
  }

  public static class RuleRecord{
    public String name;
    public String whenFunction;
    public String doFunction;
    public String initFunction;
    public Map<String, String> resources;
    public Integer executionCount;
    public Long validUntil;
    public List<RequestLogRecord> logRecords;
    public Boolean active;

    public RuleRecord(JamulatorRule rule, List<RequestLogRecord> logRecords, boolean active) {
      this.name = rule.getName();
      this.whenFunction = rule.getWhenFunction();
      this.doFunction = rule.getDoFunction();
      this.initFunction = rule.getInitFunction();
      this.resources = rule.getResources();
      this.executionCount = rule.remainingCount();
      this.validUntil = rule.getValidUntil();
      this.logRecords = logRecords;
      this.active = active;
    }
  }
}
