/*
 * Database access for JamulatorRule entities, with each method opening its own
 * EntityManagerWrapper and committing writes before it closes. Rules are found by name or id.
 * saveNew replaces any stored rule of the same name, while two bulk UPDATE methods change single
 * columns in place without loading the entity. getRule and removeRule take the caller's
 * EntityManager, so their lookups and removals join that caller's unit of work.
 */
package dev.selviren.driver8.jamulator.persistance.repository;

import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

public class RuleRepository {
    private static RuleRepository instance = null;
    private RuleRepository() {

    }

    public static RuleRepository getInstance() {
        if (instance == null) {
            instance = new RuleRepository();
        }

        return instance;
    }


    /**
     * Replaces rather than rejects a duplicate. If a rule with this name is stored, it is removed
     * in the same EntityManager and flushed, so its DELETE is sent before the new rule's INSERT,
     * and the single commit then covers both.
     */
    public void saveNew(final JamulatorRule rule) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            JamulatorRule existingRule = getRule(rule.getName(), wrapper.entityManager());

            if (existingRule != null) {
                removeRule(rule.getName(), wrapper.entityManager());
                wrapper.entityManager().flush();
            }
            wrapper.entityManager().persist(rule);
            wrapper.commit();
        }
    }

    /**
     * Rejects a rule without an id before touching the database. merge then writes the rule's
     * state to the row with that id.
     */
    public void saveExisting(final JamulatorRule rule) {
        if (rule.getId() == null) {
            throw new IllegalArgumentException("Rule id cannot be null");
        }

        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            wrapper.entityManager().merge(rule);
            wrapper.commit();
        }
    }

    public List<JamulatorRule> getEnabledRules() {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            return wrapper.entityManager()
                          .createQuery("SELECT r FROM JamulatorRule r WHERE r.enabled = true", JamulatorRule.class)
                          .getResultList();
        }

    }

    public List<JamulatorRule> getDisabledRules() {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            return wrapper.entityManager()
                          .createQuery("SELECT r FROM JamulatorRule r WHERE r.enabled = false", JamulatorRule.class)
                          .getResultList();
        }


    }

    /**
     * Runs in the EntityManager passed in. If several rules share a name, only the first one
     * returned is used, and no match gives null.
     */
    public JamulatorRule getRule(final String ruleName, EntityManager entityManager) {
        String jpql = "SELECT r FROM JamulatorRule r WHERE r.name = :ruleName";

        TypedQuery<JamulatorRule> query = entityManager.createQuery(jpql, JamulatorRule.class);
        query.setParameter("ruleName", ruleName);
        return query.getResultStream().findFirst().orElse(null);
    }

    public void deleteByName(final String ruleName) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            removeRule(ruleName, wrapper.entityManager());
            wrapper.commit();
        }
    }

    /**
     * An unknown id is a no-op, and commit still runs.
     */
    public void deleteById(final int ruleId) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            JamulatorRule rule = wrapper.entityManager().find(JamulatorRule.class, ruleId);
            if (rule != null) {
                wrapper.entityManager().remove(rule);
            }

            wrapper.commit();
        }


    }

    private void removeRule(final String ruleName, EntityManager entityManager) {
        JamulatorRule rule = getRule(ruleName, entityManager);
        if (rule != null) {
            entityManager.remove(rule);
        }
    }

    /**
     * Bulk JPQL updates like this one and decrementExecutionCount go straight to the database and
     * bypass the persistence context, so JamulatorRule objects already loaded keep their old
     * values.
     */
    public void saveRuleGlobals(final int ruleId, final String ruleGlobals) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            Query query = wrapper.entityManager().createQuery("UPDATE JamulatorRule r SET ruleGlobals = :ruleglobals WHERE id = :id");
            query.setParameter("id", ruleId);
            query.setParameter("ruleglobals", ruleGlobals);
            query.executeUpdate();
            wrapper.commit();
        }
    }

    /**
     * The subtraction happens in the database row, so concurrent calls each take effect instead of
     * overwriting one another. The query sets no lower bound, so a count of 0 becomes -1.
     */
    public void decrementExecutionCount(final int ruleId) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            final Query query = wrapper.entityManager().createQuery("UPDATE JamulatorRule SET executionCount = executionCount - 1 WHERE id = :id");
            query.setParameter("id", ruleId);
            query.executeUpdate();
            wrapper.commit();
        }
    }

    /**
     * COUNT yields a Long, which is narrowed here with intValue.
     */
    public int size() {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            Long count = wrapper.entityManager().createQuery("SELECT COUNT(r) FROM JamulatorRule r", Long.class).getSingleResult();
            return count.intValue();
        }
    }

}
