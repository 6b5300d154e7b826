/*
 * Keeps the loaded rules indexed both by id and by name in two concurrent maps that describe the
 * same set of rules. Writes (put and the two removes) run under one shared lock so that they
 * update both maps together. Lookups, contains checks, values and size read the maps directly
 * without that lock, so a reader can observe a write between its two map updates. Trace logs
 * around each lock record the thread and the object identities.
 */
package dev.selviren.driver8.jamulator.persistance;

import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.tinylog.Logger;

public class RuleMap {
    /**
     * put and the removes keep every rule in idMap also present in nameMap under its name, and the
     * reverse.
     */
    private final Map<Integer, JamulatorRule> idMap = new ConcurrentHashMap<>(); // ID -> Rule
    private final Map<String, JamulatorRule> nameMap = new ConcurrentHashMap<>(); // Name -> Rule
    private final Object lock = new Object();

    public RuleMap() {}

    public void put(JamulatorRule rule) {
        // Both keys are required because they index the two maps, so a rule whose id is still
        // unassigned cannot be added.
        if (rule.getId() == null) {
            throw new IllegalArgumentException("Rule id cannot be null");
        }
        if (rule.getName() == null) {
            throw new IllegalArgumentException("Rule name cannot be null");
        }
        Logger.trace("[{}] Entering lock at RuleMap@{} lock@{} (Operation PUT rule '{}')",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), rule.getName());
        synchronized (lock) {
            Logger.trace("[{}] Entered lock at RuleMap@{} lock@{}, (Operation PUT rule '{}')",
                    Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)), rule.getName());
            Logger.trace("Adding rule with name '{}' and id {}", rule.getName(), rule.getId());
            // If this id held a rule with another name, that old name entry is dropped; the
            // two-argument remove deletes it only if it still points at that old rule.
            JamulatorRule previous = idMap.put(rule.getId(), rule);
            if (previous != null && !previous.getName().equals(rule.getName())) {
                nameMap.remove(previous.getName(), previous);
            }
            // In the same way, a different rule already stored under this name loses its id entry.
            // Example: with 1→A named "x", putting B with id 2 and name "x" leaves id 2 and "x"
            // both mapping to B and removes id 1.
            previous = nameMap.put(rule.getName(), rule);
            if (previous != null && !previous.getId().equals(rule.getId())) {
                idMap.remove(previous.getId(), previous);
            }
        }
        Logger.trace("[{}] Left lock at RuleMap@{} lock@{}, (Operation PUT rule '{}')",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), rule.getName());
    }

    public JamulatorRule getById(Integer id) {
        return idMap.get(id);
    }

    public JamulatorRule getByName(String name) {
        return nameMap.get(name);
    }

    public void removeById(Integer id) {
        Logger.trace("[{}] Entering lock at RuleMap@{} lock@{} (Operation REMOVE rule with id {})",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), id);
        synchronized (lock) {
            Logger.trace("[{}] Entered lock at RuleMap@{} lock@{}, (Operation REMOVE rule with id {})",
                    Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)), id);
            JamulatorRule value = idMap.remove(id);
            if (value != null) {
                // Removes the name entry by value. JamulatorRule does not override equals, so this
                // matches only that exact object, after scanning the map's values.
                nameMap.values().remove(value);
                Logger.trace("Removed rule with name '{}' and id {}", value.getName(), id);
            }
        }
        Logger.trace("[{}] Left lock at RuleMap@{} lock@{}, (Operation REMOVE rule with id {})",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), id);

    }

    public void removeByName(String name) {
        Logger.trace("[{}] Entering lock at RuleMap@{} lock@{} (Operation REMOVE rule with name '{}')",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), name);
        synchronized (lock) {
            Logger.trace("[{}] Entered lock at RuleMap@{} lock@{}, (Operation REMOVE rule with name {})",
                    Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                    Integer.toHexString(System.identityHashCode(lock)), name);
            JamulatorRule value = nameMap.remove(name);
            if (value != null) {
                // The same by-value cleanup, in the other direction.
                idMap.values().remove(value);
                Logger.trace("Removed rule with name '{}' and id {}", name, value.getId());
            }
        }
        Logger.trace("[{}] Left lock at RuleMap@{} lock@{}, (Operation REMOVE rule with name {})",
                Thread.currentThread().getName(), Integer.toHexString(System.identityHashCode(this)),
                Integer.toHexString(System.identityHashCode(lock)), name);
    }

    public boolean containsId(Integer id) {
        return idMap.containsKey(id);
    }

    public boolean containsName(String name) {
        return nameMap.containsKey(name);
    }

    public Collection<JamulatorRule> values() {
        // A read-only live view of the id map, so it reflects later puts and removes.
        return Collections.unmodifiableCollection(idMap.values());
    }

    public int size() {
        return idMap.size();
    }
}
