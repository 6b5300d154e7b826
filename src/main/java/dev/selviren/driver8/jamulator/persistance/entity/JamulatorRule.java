/*
 * A JPA entity holding one rule: its unique name, expiry time, remaining execution count, the text
 * of its when, do, init and finalise functions, a resource map and globals text. Besides the
 * persisted fields, it offers per-name locking through a static lock registry, and validity checks
 * that combine the expiry time and the remaining count.
 */
package dev.selviren.driver8.jamulator.persistance.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.MapKeyColumn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.tinylog.Logger;

@JsonIgnoreProperties()
@Entity
public class JamulatorRule {

    /**
     * Locks are keyed by rule name and shared across instances, so any two JamulatorRule objects
     * with the same name use one lock. Entries are only ever added.
     */
    private static Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    private ReentrantLock getLock() {
        // name must be set, since ConcurrentHashMap rejects null keys.
        return locks.computeIfAbsent(name, k -> new ReentrantLock());
    }

    public void lock() {
        Logger.info("Trying to lock rule {} on thread {}", name, Thread.currentThread().getName());
        getLock().lock();
        Logger.info("Locked rule {} on thread {}", name, Thread.currentThread().getName());
    }

    public void unlock() {
        // Must be called on the thread that called lock(), with the name unchanged. Otherwise an
        // unheld ReentrantLock is unlocked and throws IllegalMonitorStateException.
        getLock().unlock();
        Logger.info("Unlocked rule {} on thread {}", name, Thread.currentThread().getName());
    }

    /**
     * Assigned by the database on insert, so it is null on a new, unsaved rule.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    @Column(length = 500, name = "name", unique = true)
    private String name;

    private Long validUntil;
    private Integer executionCount;

    @Lob
    private String whenFunction;

    @Lob
    private String doFunction;

    @Lob
    private String initFunction;

    @Lob
    private String finaliseFunction;

    /**
     * Resources are loaded eagerly with the rule and stored in table rule_resources, keyed by
     * rule_id and resource_key.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "rule_resources", joinColumns = @JoinColumn(name = "rule_id"))
    @MapKeyColumn(name = "resource_key")
    @Column(name = "resource_value")
    @Lob
    private Map<String, String> resources = new HashMap<>();

    @Lob
    private String ruleGlobals = null;

    private Boolean enabled = true;

    public JamulatorRule() {}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public long getValidUntil() {
        // Unboxes the Long, so calling this before validUntil is set throws NullPointerException;
        // remainingCount follows the same rule for executionCount.
        return validUntil;
    }

    public int remainingCount() {
        return executionCount;
    }

    public String getWhenFunction() {
        return whenFunction;
    }

    public String getDoFunction() {
        return doFunction;
    }

    public String getInitFunction() {
        return initFunction;
    }

    public String getFinaliseFunction() {
        return finaliseFunction;
    }

    public Map<String, String> getResources() {
        return resources;
    }

    public String getRuleGlobals() {
        return ruleGlobals;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public void setExecutionCount(int executionCount) {
        this.executionCount = executionCount;
    }

    public void setWhenFunction(String whenFunction) {
        this.whenFunction = whenFunction;
    }

    public void setDoFunction(String doFunction) {
        this.doFunction = doFunction;
    }

    public void setInitFunction(String initFunction) {
        this.initFunction = initFunction;
    }

    public void setFinaliseFunction(String finaliseFunction) {
        this.finaliseFunction = finaliseFunction;
    }

    public void setResources(HashMap<String, String> resources) {
        this.resources = resources;
    }

    public void setRuleGlobals(String ruleGlobals) {
        this.ruleGlobals = ruleGlobals;
    }

    /**
     * Decrements the number of remaining executions.
     */
    public synchronized void decrementRemainingExecutions() {
        // The count is not clamped, so it can go below zero, which isStillValid treats as expired.
        executionCount--;
    }

    public boolean isStillValid() {
        // Both conditions must hold: with validUntil 1000 ms ahead and an execution count of 0,
        // the rule is not valid.
        return remainingTime() > 0 && remainingCount() > 0;
    }

    public long remainingTime() {
        return validUntil - System.currentTimeMillis();
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

}
