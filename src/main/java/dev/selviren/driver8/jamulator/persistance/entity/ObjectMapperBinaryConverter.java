/*
 * Serializes objects to JSON bytes and back through one shared Jackson ObjectMapper, mapping null
 * input to null and wrapping Jackson I/O errors in IllegalArgumentException.
 */
package dev.selviren.driver8.jamulator.persistance.entity;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ObjectMapperBinaryConverter {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static byte[] convertToBytes(Object attribute) {
        if (attribute == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsBytes(attribute);
        } catch (IOException e) {
            throw new IllegalArgumentException("Error serializing object to binary", e);
        }
    }

    public static <T> T convertToObj(byte[] dbData, Class<T> type) {
        // An empty array is treated like null, so a zero-length stored value reads back as null
        // instead of failing to parse.
        if (dbData == null || dbData.length == 0) {
            return null;
        }
        try {
            return objectMapper.readValue(dbData, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Error deserializing object from binary", e);
        }
    }
}
