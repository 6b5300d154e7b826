/*
 * Saves only a rule's globals through the cached repository, leaving the rest of the rule to other
 * save paths.
 */
package dev.selviren.driver8.jamulator.service;

import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.repository.RuleRepositoryCached;

public class RuleService {
	private static final RuleService instance = new RuleService(
			RuleRepositoryCached.getInstance()
	);

	public static RuleService getInstance() {
		return instance;
	}

	private final RuleRepositoryCached ruleRepository;

	private RuleService(RuleRepositoryCached ruleRepository) {
		this.ruleRepository = ruleRepository;
	}

	public void saveRuleGlobalsOnly(JamulatorRule rule) {
		// Passes the current globals back through the setter, so whatever the setter does with the
		// value happens before saveRuleGlobals.
		rule.setRuleGlobals(rule.getRuleGlobals());
		ruleRepository.saveRuleGlobals(rule);
	}
}
