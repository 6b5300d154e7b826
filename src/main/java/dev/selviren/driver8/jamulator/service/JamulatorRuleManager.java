/*
 * Manages the lifecycle of scripted mock rules held in a cached repository. Adding a rule runs its
 * init script and stores it. Matching walks the enabled rules and evaluates each when-script
 * against an incoming request. Deleting runs the finalise script, then removes the rule and its
 * logs. Deletion can be reached by name, asynchronously after a script failure, or through expiry
 * cleanup, so a bounded set of already-removed ids keeps the same rule from being finalised twice.
 * addRule and the duplicate check are synchronized on the single shared instance.
 */
package dev.selviren.driver8.jamulator.service;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.JamExecutor;
import dev.selviren.driver8.jamulator.api.JamExecutorThreadInstanceFactory;
import dev.selviren.driver8.jamulator.engine.Workers;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.repository.LogsRepository;
import dev.selviren.driver8.jamulator.persistance.repository.RuleRepositoryCached;

import io.netty.util.concurrent.EventExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.graalvm.polyglot.PolyglotException;
import org.tinylog.Logger;

public class JamulatorRuleManager {
	/**
	 * Built eagerly when the class loads, from the other singletons, so every caller shares one
	 * removedRuleIds set and one lock.
	 */
	private static final JamulatorRuleManager instance = new JamulatorRuleManager(
			JamExecutorThreadInstanceFactory.getInstance(), RuleRepositoryCached.getInstance(),
			LogsRepository.getInstance()
	);

	public static JamulatorRuleManager getInstance() {
		return instance;
	}

	private final JamExecutorThreadInstanceFactory jamFactory;
	private final RuleRepositoryCached ruleRepositoryCached;
	private final LogsRepository logsRepository;

	/**
	 * Bound for removedRuleIds: once it holds more than this, the oldest id is evicted before the
	 * new one is added, so the set tops out at 201 entries.
	 */
	private static final int MAX_SIZE = 200;
	/**
	 * Insertion-ordered, so the iterator's first element is always the oldest recorded id; holds
	 * ids whose deletion has already started.
	 */
	private final LinkedHashSet<Integer> removedRuleIds = new LinkedHashSet<>();

	private JamulatorRuleManager(
			JamExecutorThreadInstanceFactory jamFactory, RuleRepositoryCached ruleRepositoryCached,
			LogsRepository logsRepository
	) {
		this.jamFactory = jamFactory;
		this.ruleRepositoryCached = ruleRepositoryCached;
		this.logsRepository = logsRepository;
	}

	/**
	 * When replaceIfExists is false, an existing name is rejected. Otherwise the old rule is
	 * deleted (finaliser included) before the new rule's init script runs. An exception from that
	 * script propagates after the old rule is gone, and the new rule is then not stored.
	 */
	public synchronized void addRule(JamulatorRule jamulatorRule, boolean replaceIfExists) throws JamulatorEditException {
		Logger.trace("[{}] Entered locked (synchronized) function - add rule",
				Thread.currentThread().getName());
		if (!replaceIfExists && this.ruleRepositoryCached.findByName(jamulatorRule.getName()).isPresent()) {
			throw new JamulatorEditException("A rule with name " + jamulatorRule.getName() + " is already active");
		}
		// This deletion goes through the duplicate check, so an old rule whose id is already
		// recorded is not finalised here; the deleteByName below still clears the name before
		// addNew.
		this.deleteRule(jamulatorRule.getName(), true);
		initialiseRule(jamulatorRule);
		this.ruleRepositoryCached.deleteByName(jamulatorRule.getName());
		this.ruleRepositoryCached.addNew(jamulatorRule);
		Logger.debug(
				"Added rule {} with validity {} timeToLive {} whenFunction length {} doFunction" +
				"Length {} initFunctionLength {} finaliseFunctionLength {} resource count {}",
				jamulatorRule.getName(), Utils.formatDateTime(jamulatorRule.getValidUntil()),
				jamulatorRule.remainingCount(), jamulatorRule.getWhenFunction().length(),
				jamulatorRule.getDoFunction().length(),
				jamulatorRule.getInitFunction() != null ? jamulatorRule.getInitFunction().length() : 0,
				jamulatorRule.getFinaliseFunction() != null ? jamulatorRule.getFinaliseFunction().length() : 0,
				jamulatorRule.getResources().size()
		);
		this.logRulesCount();
	}

	/**
	 * The lookup by id happens when the task runs on ruleExecutorGroup, so an id removed in the
	 * meantime is only logged.
	 */
	public void deleteRuleAsync(Integer ruleId) throws JamulatorEditException {
		Workers.ruleExecutorGroup.execute(() -> {
				Optional<JamulatorRule> jamulatorRule = ruleRepositoryCached.findById(ruleId);
		
				if (jamulatorRule.isEmpty()) {
					Logger.debug("Rule {} not found, will not delete it", ruleId);
					return;
				}
		
				deleteRule(jamulatorRule.get());
			}
		);
	}

	/**
	 * A missing name throws only when ignoreMissing is false; otherwise it returns quietly.
	 */
	public void deleteRule(String ruleName, boolean ignoreMissing) throws JamulatorEditException {
		Optional<JamulatorRule> jamulatorRule = ruleRepositoryCached.findByName(ruleName);

		if (jamulatorRule.isEmpty()) {
			Logger.debug("Rule {} not found, will not delete it", ruleName);
			if (!ignoreMissing) {
				throw new JamulatorEditException("No rule with name " + ruleName + " is active");
			}
			return;
		}

		deleteRule(jamulatorRule.get());
	}
	
	/**
	 * Only the duplicate check holds the lock, so finalise scripts for different rules may run
	 * concurrently. Whether or not the finaliser throws, the rule and its logs are still deleted
	 * in the finally block.
	 */
	private void deleteRule(JamulatorRule jamulatorRule) throws JamulatorEditException {
		Logger.trace("[{}] Entering lock - Verifying duplicate rule", Thread.currentThread().getName());
		// The id is recorded here, before finalisation, so a second caller racing on the same rule
		// returns early instead of running the finaliser again.
		boolean duplicateExecution = this.verifyDuplicateExecution(jamulatorRule);
		Logger.trace("[{}] Leaving lock - Verifying duplicate rule", Thread.currentThread().getName());
		if (duplicateExecution) {
			return;
		}

		Logger.debug("Deleted rule {}", jamulatorRule.getName());
		this.logRulesCount();
		try {
			finaliseRule(jamulatorRule);
		} catch (Exception e) {
			Logger.warn("Exception thrown by the finalisation rule:");
			Logger.warn(e);
		} finally {
			this.ruleRepositoryCached.deleteById(jamulatorRule.getId());
			this.logsRepository.deleteByName(jamulatorRule.getName());
		}
	}

	/**
	 * Returns true if the id was already recorded; otherwise it records the id and returns false,
	 * making the first caller the only one to proceed.
	 */
	private synchronized boolean verifyDuplicateExecution(JamulatorRule jamulatorRule) {
		Logger.trace("[{}] Entering locked (synchronized) function - verify duplicate executions",
				Thread.currentThread().getName());
		if (removedRuleIds.contains(jamulatorRule.getId())) {
			Logger.debug("Rule {} is already marked for deletion, will not delete it", jamulatorRule.getName());
			return true;
		}

		// Example: with 201 ids stored, the oldest is dropped (200) and the new id is added (201);
		// at 200 nothing is dropped and the add reaches 201.
		if (removedRuleIds.size() > MAX_SIZE) {
			// this is granted to contain at least one element as the above condition is met
			Integer oldest = removedRuleIds.iterator().next();
			removedRuleIds.remove(oldest);
		}

		removedRuleIds.add(jamulatorRule.getId());
		return false;
	}

	/**
	 * The first enabled, still-valid rule whose when-script returns true wins, in the order the
	 * repository yields them; null means no match. A script that throws a PolyglotException leaves
	 * isMatch false and queues its rule for asynchronous deletion, and the search goes on to the
	 * next rule.
	 */
	public JamulatorRule findRule(HttpRequest httpRequest) {
		Collection<JamulatorRule> rules = ruleRepositoryCached.getEnabledRules();
		JamExecutor executor = jamFactory.getExecutor();
		List<Integer> brokenRules = new ArrayList<>();
		JamulatorRule result = null;
		for (JamulatorRule jamulatorRule : rules) {
			if (!jamulatorRule.isStillValid()) {
				continue;
			}
			boolean isMatch = false;

			try {
				isMatch = executor.eval(jamulatorRule.getWhenFunction(), httpRequest).asBoolean();
			} catch (PolyglotException e) {
				Logger.error("Failed when message for rule " + jamulatorRule.getName() + " and id: " + jamulatorRule
						.getId() + ". Removing the rule.", e);
				brokenRules.add(jamulatorRule.getId());
			}

			if (isMatch) {
				Logger.trace("Rule {} matched", jamulatorRule.getName());
				// Only the winning rule has decreaseExecution applied; rules that were merely
				// evaluated are untouched.
				this.ruleRepositoryCached.decreaseExecution(jamulatorRule);
				result = jamulatorRule;
				break;
			}
		}

		// remove broken rules
		for (Integer brokenRuleId : brokenRules) {
			// Deletions are queued after the loop and run on the worker group, so finalise scripts
			// do not run on the matching path.
			this.deleteRuleAsync(brokenRuleId);
		}

		return result;
	}

	/**
	 * Matches by prefix: a ruleName of "ab" enables both "ab" and "abc". Only currently disabled
	 * rules are considered, and each one is saved back individually.
	 */
	public void enableRule(String ruleName, boolean ignoreMissing) throws JamulatorEditException {
		List<JamulatorRule> rulesToEnable = ruleRepositoryCached.getDisabledRules().stream()
				.filter(rule -> rule.getName().startsWith(ruleName)).collect(Collectors.toList());
		if (rulesToEnable.isEmpty() && !ignoreMissing) {
			throw new JamulatorEditException("No rule found");
		}
		rulesToEnable.forEach(toEnable -> {
			toEnable.setEnabled(true);
			this.ruleRepositoryCached.saveExisting(toEnable);
		});
	}

	/**
	 * Mirrors enableRule: uses the same prefix match, but over enabled rules only.
	 */
	public void disableRule(String ruleName, boolean ignoreMissing) throws JamulatorEditException {
		List<JamulatorRule> rulesToDisable = ruleRepositoryCached.getEnabledRules().stream()
				.filter(rule -> rule.getName().startsWith(ruleName)).collect(Collectors.toList());
		if (rulesToDisable.isEmpty() && !ignoreMissing) {
			throw new JamulatorEditException("No rule found");
		}
		rulesToDisable.forEach(toDisable -> {
			toDisable.setEnabled(false);
			this.ruleRepositoryCached.saveExisting(toDisable);
		});
	}

	/**
	 * Only enabled rules are checked, so an expired rule that is disabled stays in the repository.
	 * ignoreMissing is true so that a rule removed concurrently does not abort the sweep.
	 */
	public void cleanupRules() {
		Logger.debug("Cleaning up rules");
		Collection<JamulatorRule> rules = ruleRepositoryCached.getEnabledRules();

		for (JamulatorRule jamulatorRule : rules) {
			if (!jamulatorRule.isStillValid()) {
				Logger.debug("Rule {} no more valid (remaining time {} | remaining count {}) > removing the rule",
						jamulatorRule.getName(), jamulatorRule.remainingTime(),
						jamulatorRule.remainingCount());
				this.deleteRule(jamulatorRule.getName(), true);
			}
		}
		Logger.debug("Rule cleanup completed");
	}

	/**
	 * The init script receives the rule itself as its argument; any exception it throws propagates
	 * to addRule.
	 */
	private void initialiseRule(JamulatorRule jamulatorRule) {
		if (jamulatorRule.getInitFunction() == null) {
			return;
		}
		jamFactory.getExecutor().eval(jamulatorRule.getInitFunction(), jamulatorRule);
	}

	private void finaliseRule(JamulatorRule jamulatorRule) {
		if (jamulatorRule.getFinaliseFunction() == null) {
			return;
		}
		try {
			jamFactory.getExecutor().eval(jamulatorRule.getFinaliseFunction(), jamulatorRule);
		} finally {
			// The executor is released only when the current thread is none of
			// businessLogicGroup's event loops, for example on ruleExecutorGroup. When the rule
			// has no finalise function, the early return skips this release.
			if (StreamSupport.stream(WebDriverServer.businessLogicGroup.spliterator(), false).noneMatch(EventExecutor::inEventLoop)) {
				jamFactory.releaseExecutor();
			}
		}
	}

	private void logRulesCount() {
		Logger.debug("Current rules count is {}", ruleRepositoryCached.size());
	}
}
