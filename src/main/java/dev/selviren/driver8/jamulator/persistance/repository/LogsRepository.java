/*
 * Reads, saves and deletes SerializedLog records through JPA, with each method opening its own
 * EntityManagerWrapper and closing it when done. Each write calls commit on the wrapper before it
 * closes, while reads just return the query result. The delete methods prune logs by rule name, by
 * missing rule or by age, and two of them report how many rows went.
 */
package dev.selviren.driver8.jamulator.persistance.repository;

import dev.selviren.driver8.jamulator.persistance.entity.SerializedLog;

import jakarta.persistence.TypedQuery;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class LogsRepository {

    private static LogsRepository instance;
    private LogsRepository() {

    }
    public static LogsRepository getInstance() {
        if (instance == null) {
            instance = new LogsRepository();
        }

        return instance;
    }

    public Optional<SerializedLog> findById(final UUID id) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            SerializedLog log = wrapper.entityManager().find(SerializedLog.class, id);
            return Optional.ofNullable(log);
        }
    }

    /**
     * Both checks run before any database work, so a null record or one without an id is rejected
     * with IllegalArgumentException. With an id set, merge updates the matching row or inserts a
     * new one.
     */
    public void save(final SerializedLog logRecord) {
        if (logRecord == null) {
            throw new IllegalArgumentException("Log record cannot be null");
        }

        if (logRecord.getId() == null) {
            throw new IllegalArgumentException("Log record id cannot be null");
        }

        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            wrapper.entityManager().merge(logRecord);
            wrapper.commit();
        }

    }

    /**
     * Results come newest first. The window is measured back from now: called at 10:00, a log
     * created at 10:00 two days earlier is included and one created at 09:59 is not.
     */
    public List<SerializedLog> findUnmatchedLogsFromLast2Days() {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            String jpql = "SELECT p FROM SerializedLog p WHERE p.matched = FALSE " +
                          "AND p.createdAt >= :twoDaysAgo " +
                          "ORDER BY p.createdAt DESC";

            TypedQuery<SerializedLog> query = wrapper.entityManager().createQuery(jpql, SerializedLog.class);
            query.setParameter("twoDaysAgo", LocalDateTime.now().minusDays(2));

            return query.getResultList();
        }
    }

    /**
     * Matches ruleName exactly and returns newest first, and an unknown name gives an empty list.
     */
    public List<SerializedLog> findLogsByRuleName(final String ruleName) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            String jpql = "SELECT p FROM SerializedLog p WHERE p.ruleName = :ruleName " +
                    "ORDER BY p.createdAt DESC";


            TypedQuery<SerializedLog> query = wrapper.entityManager().createQuery(jpql, SerializedLog.class);
            query.setParameter("ruleName", ruleName);

            return query.getResultList();
        }
    }

    public void deleteByName(String ruleName) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            final String jpql = "DELETE FROM SerializedLog p WHERE p.ruleName = :ruleName";
            wrapper.entityManager()
                    .createQuery(jpql)
                    .setParameter("ruleName", ruleName)
                    .executeUpdate();
            wrapper.commit();
        }
    }

    /**
     * Deletes logs whose ruleName matches no JamulatorRule name, plus matched logs with no
     * ruleName. Under SQL rules a null ruleName never satisfies NOT IN, so the second clause is
     * what catches those rows. Returns the number of rows deleted.
     */
    public int deleteDanglingLogs() {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            final String jpql = "DELETE FROM SerializedLog WHERE ruleName NOT IN (SELECT name FROM JamulatorRule) or (ruleName IS NULL AND matched = TRUE)";
            int deletedCount = wrapper.entityManager().createQuery(jpql).executeUpdate();
            wrapper.commit();

            return deletedCount;
        }
    }


    /**
     * Deletes only logs that have no ruleName and were created strictly before cutoff, so logs
     * tied to a rule are kept at any age.
     */
    public int deleteOldLogs(final LocalDateTime cutoff) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            final String jpql = "DELETE FROM SerializedLog p WHERE p.ruleName IS NULL AND p.createdAt < :cutoff";
            int res = wrapper.entityManager().createQuery(jpql).setParameter("cutoff", cutoff).executeUpdate();
            wrapper.commit();
            return res;
        }
    }



}
