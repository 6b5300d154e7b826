package dev.selviren.driver8.jamulator.persistance.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

/**
 * A value kept by the scripts with jam.db, under an integer key.
 */
@Entity
public class GlobalContext {

    @Id
    private Integer id;

    @Lob
    private String jsonData;

    protected GlobalContext() {}

    public GlobalContext(Integer id, String jsonData) {
        this.id = id;
        this.jsonData = jsonData;
    }

    public String getJsonData() {
        return jsonData;
    }
}
