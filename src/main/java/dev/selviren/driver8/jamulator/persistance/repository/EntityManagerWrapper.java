package dev.selviren.driver8.jamulator.persistance.repository;

import dev.selviren.driver8.jamulator.persistance.JpaUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

/**
 * An entity manager with its transaction begun; closing it commits what is still open (or rolls it back when
 * it was marked for rollback) and closes the entity manager.
 */
public class EntityManagerWrapper implements AutoCloseable {

    private final EntityManager entityManager = JpaUtils.getEntityManager();

    public EntityManagerWrapper() {
        entityManager.getTransaction().begin();
    }

    public EntityManager entityManager() {
        return entityManager;
    }

    public void commit() {
        entityManager.getTransaction().commit();
    }

    @Override
    public void close() {
        try {
            EntityTransaction transaction = entityManager.getTransaction();
            if (transaction.isActive()) {
                if (transaction.getRollbackOnly()) {
                    transaction.rollback();
                } else {
                    transaction.commit();
                }
            }
        } finally {
            entityManager.close();
        }
    }
}
