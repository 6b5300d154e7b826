/*
 * Keeps every rule in memory, split into enabled and disabled RuleMaps that are loaded from
 * RuleRepository when the singleton is built, and serves lookups from those maps without going to
 * the database. Mutating methods take a private lock, write to the database first and then update
 * the maps, so a database call that throws leaves the cache as it was. The execution-count and
 * globals methods change or read the rule object directly and hand the database write to
 * Workers.ruleExecutorGroup, outside the lock.
 */
package dev.selviren.driver8.jamulator.persistance.repository;

import dev.selviren.driver8.jamulator.engine.Workers;
import dev.selviren.driver8.jamulator.persistance.RuleMap;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.tinylog.Logger;

public class RuleRepositoryCached {

    /**
     * Built eagerly when the class initializes, so the database load in the constructor runs
     * before the first getInstance call returns.
     */
    private static final RuleRepositoryCached instance = new RuleRepositoryCached(RuleRepository.getInstance());
    private final RuleRepository ruleRepository;
    public static RuleRepositoryCached getInstance() {
        return instance;
    }

    /**
     * The map and lock fields below are initialized before this constructor body runs, even though
     * they are declared after it, so initializeRulesCache sees non-null maps.
     */
    private RuleRepositoryCached(RuleRepository ruleRepository) {
        this.ruleRepository = ruleRepository;
        initializeRulesCache();
    }

    // In-memory cache of enabled rules
    private final RuleMap enabledRules = new RuleMap();

    // In-memory cache of disabled rules
    private final RuleMap disabledRules = new RuleMap();

    private final Object lock = new Object();

    /**
     * Fills each map from its own query. Nothing is removed from the maps beforehand.
     */
    public void initializeRulesCache() {
        Logger.info("Downloading rules from database");
        List<JamulatorRule> enabled = ruleRepository.getEnabledRules();
        List<JamulatorRule> disabled = ruleRepository.getDisabledRules();

        for (JamulatorRule rule : enabled) {
            enabledRules.put(rule);
        }

        for (JamulatorRule rule : disabled) {
            disabledRules.put(rule);
        }

        Logger.info("Rules downloaded from database");
    }




    /**
     * Returns a copy of the values, so callers can iterate or change the list without affecting
     * the cache, though the rule objects themselves are shared.
     */
    public Collection<JamulatorRule> getEnabledRules() {
        return new ArrayList<JamulatorRule>(enabledRules.values());
    }


    public Collection<JamulatorRule> getDisabledRules() {
        return new ArrayList<JamulatorRule>(disabledRules.values());
    }

    /**
     * Counts cached rules, not database rows.
     */
    public int size() {
        return enabledRules.size() + disabledRules.size();
    }


    /**
     * The database delete runs before the maps are touched. The name is then removed from both
     * maps, because the caller need not know which map holds it.
     */
    public void deleteByName(final String ruleName) {

        // Identity hash codes in hex help tell instances and lock objects apart in trace output
        // across threads.
        Logger.trace("[{}] Entering lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_NAME rule '{}')", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                ruleName);

        synchronized (lock) {
            Logger.trace("[{}] Entered lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_NAME rule '{}')", Thread.currentThread().getName(),
                    Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)),
                    ruleName);

            Logger.trace("Deleting rule. name: {}", ruleName);

            ruleRepository.deleteByName(ruleName);
            enabledRules.removeByName(ruleName);
            disabledRules.removeByName(ruleName);
        }

        Logger.trace("[{}] Left lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_NAME rule '{}')", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                ruleName);
    }


    /**
     * Follows the same order as deleteByName: the database first, then both maps by id.
     */
    public void deleteById(final int ruleId) {

        Logger.trace("[{}] Entering lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_ID rule id {})", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                ruleId);

        synchronized (lock) {
            Logger.trace("[{}] Entered lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_ID rule id {})", Thread.currentThread().getName(),
                    Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)),
                    ruleId);

            Logger.trace("Deleting rule. id: {}", ruleId);

            ruleRepository.deleteById(ruleId);
            enabledRules.removeById(ruleId);
            disabledRules.removeById(ruleId);
        }

        Logger.trace("[{}] Left lock at RuleRepositoryCached@{} lock@{} (Operation DELETE_BY_ID rule id {})", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                ruleId);
    }

    /**
     * Reads the maps without taking the lock. Enabled is checked first, so a name present in both
     * maps resolves to the enabled rule.
     */
    public Optional<JamulatorRule> findByName(final String ruleName) {

        if (enabledRules.containsName(ruleName)) {
            return Optional.ofNullable(enabledRules.getByName(ruleName));
        }
        else if (disabledRules.containsName(ruleName)) {
            return Optional.ofNullable(disabledRules.getByName(ruleName));
        }
        else {

            return Optional.empty();

        }
    }



    /**
     * Uses the same lookup order as findByName, keyed by id.
     */
    public Optional<JamulatorRule> findById(final Integer ruleId) {
        if (enabledRules.containsId(ruleId)) {
            return Optional.ofNullable(enabledRules.getById(ruleId));
        }
        else if (disabledRules.containsId(ruleId)) {
            return Optional.ofNullable(disabledRules.getById(ruleId));
        }
        else {
            return Optional.empty();
        }
    }



    /**
     * The in-memory count drops at once, while the database decrement is passed to
     * Workers.ruleExecutorGroup. rule.getId() is read inside the lambda, when that task runs.
     */
    public void decreaseExecution(JamulatorRule rule) {
        rule.decrementRemainingExecutions();

        Workers.ruleExecutorGroup.execute(() -> {
            ruleRepository.decrementExecutionCount(rule.getId());
        });


    }

    /**
     * The lambda reads getRuleGlobals when the task runs, so it stores whatever globals the rule
     * holds at that moment, not at the time of this call.
     */
    public void saveRuleGlobals(final JamulatorRule rule) {
        Workers.ruleExecutorGroup.execute(() -> {
            ruleRepository.saveRuleGlobals(rule.getId(), rule.getRuleGlobals());
        });
    }



    public void saveExisting(final JamulatorRule jamulatorRule) {

        Logger.trace("[{}] Entering lock at RuleRepositoryCached@{} lock@{} (Operation SAVE_EXISTING rule '{}')", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                jamulatorRule.getName());

        // The finally block logs the exit on both the early return and any exception, and it runs
        // while the lock is still held.
        synchronized (lock) {

            try {

                Logger.trace("[{}] Entered lock at RuleRepositoryCached@{} lock@{} (Operation SAVE_EXISTING rule '{}')", Thread.currentThread().getName(),
                        Integer.toHexString(System.identityHashCode(this)),
                        Integer.toHexString(System.identityHashCode(lock)),
                        jamulatorRule.getName());

                Logger.trace("Saving existing rule {}", jamulatorRule.getName());

                // A rule missing from both maps has already been deleted through this cache, so it
                // is not written back. This keeps a late save from writing a rule that has been
                // removed.
                if (findById(jamulatorRule.getId()).isEmpty()) {
                    Logger.info("Trying to save a rule {} that has already been deleted, will not save it", jamulatorRule.getName());
                    return;
                }

                ruleRepository.saveExisting(jamulatorRule);
                // Moves the rule to the map that matches its enabled flag. For example, a disabled
                // rule saved with enabled true is put in enabledRules and removed from
                // disabledRules.
                if (jamulatorRule.getEnabled()) {
                    enabledRules.put(jamulatorRule);
                    disabledRules.removeById(jamulatorRule.getId());
                }
                else {
                    disabledRules.put(jamulatorRule);
                    enabledRules.removeById(jamulatorRule.getId());
                }

            }
            finally {
                Logger.trace("[{}] Left lock at RuleRepositoryCached@{} lock@{} (Operation SAVE_EXISTING rule '{}')", Thread.currentThread().getName(),
                        Integer.toHexString(System.identityHashCode(this)),
                        Integer.toHexString(System.identityHashCode(lock)),
                        jamulatorRule.getName());
            }
        }
    }


    public void addNew(final JamulatorRule jamulatorRule) {

        Logger.trace("[{}] Entering lock at RuleRepositoryCached@{} lock@{} (Operation ADD_NEW rule '{}')", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                jamulatorRule.getName());

        synchronized (lock) {

            Logger.trace("[{}] Entered lock at RuleRepositoryCached@{} lock@{} (Operation ADD_NEW rule '{}')", Thread.currentThread().getName(),
                    Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)),
                    jamulatorRule.getName());

            // Runs a COUNT query over all rules, enabled or not, on each call.
            System.out.println("enabled size " + ruleRepository.size());
            Logger.trace("Adding new rule {}", jamulatorRule.getName());

            // Duplicate names are refused from the cache before any write. As a result, the
            // replace path in RuleRepository.saveNew only fires for a rule that is stored in the
            // database but absent from the maps.
            if (findByName(jamulatorRule.getName()).isPresent()) {
                throw new IllegalArgumentException("Rule with id " + jamulatorRule.getId() + " already exists");
            }

            // The rule is cached only after saveNew returns, in the map that matches its enabled
            // flag.
            ruleRepository.saveNew(jamulatorRule);
            if (jamulatorRule.getEnabled()) {
                enabledRules.put(jamulatorRule);
            }
            else {
                disabledRules.put(jamulatorRule);
            }
        }

        Logger.trace("[{}] Left lock at RuleRepositoryCached@{} lock@{} (Operation ADD_NEW rule '{}')", Thread.currentThread().getName(),
                Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)),
                jamulatorRule.getName());

    }
}
