/*
 * JPA entity for one logged exchange: the request and response as serialized bytes, plus the rule
 * name, whether a rule matched, the direction, the error text and the start time, both in epoch
 * milliseconds and as a local date-time. Every column except response is marked not updatable, so
 * a later update of the row can change only the response.
 */
package dev.selviren.driver8.jamulator.persistance.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * A stored request log record. Only the response may change once it is stored, so that a merge that adds the
 * response of a forwarded request keeps its request, rule and time.
 */
@Entity
public class SerializedLog {

    /**
     * Set by the caller; no generation strategy is declared.
     */
    @Id
    private UUID id;

    @Column(updatable = false)
    private String ruleName;

    @Column(updatable = false)
    private boolean matched;

    @Column(updatable = false)
    private LocalDateTime createdAt;

    @Column(updatable = false)
    private long startTime;

    @Column(updatable = false)
    private boolean incoming;

    @Lob
    @Column(updatable = false)
    private String error;

    @Lob
    @Column(updatable = false)
    private byte[] request;

    @Lob
    private byte[] response;

    /**
     * No-argument constructor for JPA to instantiate the entity when loading rows.
     */
    public SerializedLog() {}

    public SerializedLog(UUID id, boolean incoming, long startTime, String error, byte[] response, byte[] request,
            @Nullable JamulatorRule rule) {
        this.id = id;
        this.incoming = incoming;
        this.startTime = startTime;
        // Converted with the JVM's default zone at construction time, so the same startTime can
        // give different createdAt values on hosts in different zones.
        this.createdAt = LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault());
        this.error = error;
        this.response = response;
        this.request = request;
        // A null rule stores a null name and matched false; any other rule stores its name and
        // true.
        this.ruleName = rule == null ? null : rule.getName();
        this.matched = rule != null;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * The only setter for stored data, matching the one updatable data column.
     */
    public void setResponse(byte[] response) {
        this.response = response;
    }

    public byte[] getRequestSerialized() {
        return request;
    }

    public byte[] getResponseSerialized() {
        return response;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean getIncoming() {
        return incoming;
    }

    public String getError() {
        return error;
    }
}
