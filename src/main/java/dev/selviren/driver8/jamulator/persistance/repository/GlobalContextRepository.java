/*
 * Stores, loads and removes GlobalContext rows through JPA, opening a fresh EntityManagerWrapper
 * for each call and closing it with try-with-resources when the call ends. One shared instance is
 * reached through getInstance.
 */
package dev.selviren.driver8.jamulator.persistance.repository;

import dev.selviren.driver8.jamulator.persistance.entity.GlobalContext;

import java.util.Optional;

public class GlobalContextRepository {
    private static GlobalContextRepository instance = null;
    private GlobalContextRepository() {}

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static GlobalContextRepository getInstance() {
        if (instance == null) {
            instance = new GlobalContextRepository();
        }

        return instance;
    }


    public void save(final GlobalContext globalContext) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            wrapper.entityManager().merge(globalContext);
        }
    }

    /**
     * A missing id gives an empty Optional rather than null.
     */
    public Optional<GlobalContext> findById(Integer id) {

        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            return Optional.ofNullable(wrapper.entityManager().find(GlobalContext.class, id));
        }

    }

    public void delete(Integer id) {
        try (EntityManagerWrapper wrapper = new EntityManagerWrapper()) {
            // Bulk JPQL delete, so an id with no row deletes nothing and raises no error.
            wrapper.entityManager().createQuery("DELETE FROM GlobalContext u WHERE u.id = :id")
                    .setParameter("id", id)
                    .executeUpdate();
        }
    }
}
