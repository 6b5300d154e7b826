/*
 * Converts request log records to and from the SerializedLog entity, turning the HTTP request and
 * response into JSON bytes through ObjectMapperBinaryConverter. Before serializing, each message
 * is cloned and the copy is capped at MAX_HEADER_COUNT headers and MAX_BODY_SIZE body characters,
 * so the caller's header map and body are never reassigned. Each conversion is timed, and one
 * taking over 50 ms is logged with the original sizes.
 */
package dev.selviren.driver8.jamulator.persistance;

import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.HttpResponse;
import dev.selviren.driver8.jamulator.engine.RequestLogRecord;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.entity.ObjectMapperBinaryConverter;
import dev.selviren.driver8.jamulator.persistance.entity.SerializedLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.tinylog.Logger;

public class LogConversionUtils {

    /**
     * Headers beyond this count are dropped. Header keys and values are cut to MAX_HEADER_LEN only
     * when this count is exceeded.
     */
    public static final int MAX_HEADER_COUNT = 50;

    /**
     * The limit counts String characters (UTF-16 units), not bytes: a 1500-character body keeps
     * its first 1000.
     */
    public static final int MAX_BODY_SIZE = 1000;

    private static final int MAX_HEADER_LEN = 150;

    /**
     * The rule may be null. The request and response are serialized here, so a null request or
     * response becomes a null byte array.
     */
    public static SerializedLog convert(UUID id, @Nullable JamulatorRule rule, RequestLogRecord log) {
        return new SerializedLog(
                id,
                log.incoming,
                log.startTime,
                log.error,
                serializeResponse(log.response),
                serializeRequest(log.request),
                rule);
    }

    public static RequestLogRecord convert(SerializedLog serializedLog) {
        // The stored serialized request and response are passed straight into the record, followed
        // by the start time, incoming flag and error.
        return new RequestLogRecord(
                serializedLog.getRequestSerialized(),
                serializedLog.getResponseSerialized(),
                serializedLog.getStartTime(),
                serializedLog.getIncoming(),
                serializedLog.getError());
    }

    public static List<RequestLogRecord> convertList(List<SerializedLog> logs) {
        return logs.stream()
                .map(LogConversionUtils::convert)
                .collect(Collectors.toList());
    }

    public static byte[] serializeRequest(HttpRequest request) {
        if (request == null) return null;
        long t1 = System.currentTimeMillis();
        // Trimming assigns new header and body values only on the clone, so the caller's request
        // keeps its full headers and body.
        HttpRequest requestCopy = request.clone();
        if (requestCopy.headers != null && requestCopy.headers.size() > MAX_HEADER_COUNT) {
            Logger.info("Reducing header count from {} to {} from request", requestCopy.headers.size(), MAX_HEADER_COUNT);
            requestCopy.headers = reduceHeaderCount(requestCopy.headers);
        }
        if (requestCopy.body != null && requestCopy.body.length() > MAX_BODY_SIZE) {
            Logger.info("Reducing body size from {} to {} from request", requestCopy.body.length(), MAX_BODY_SIZE);
            requestCopy.body = requestCopy.body.substring(0, MAX_BODY_SIZE);
        }
        byte[] result = ObjectMapperBinaryConverter.convertToBytes(requestCopy);
        long time = System.currentTimeMillis() - t1;
        Logger.trace("Converting {} to binary JSON took: {}ms", request, time);
        // The warning reports the untrimmed request sizes next to the byte length of the trimmed
        // JSON.
        if (time > 50) {
            Logger.warn("Converting object to binary JSON took too long.");
            Logger.warn("Request: headers len={}, body len={}, total len={}, time={}",
                    request.headers == null ? 0 : request.headers.size(), request.body == null ? 0 : request.body.length(), result.length, time);
        }
        return result;
    }

    public static byte[] serializeResponse(HttpResponse response) {
        if (response == null) return null;
        long t1 = System.currentTimeMillis();
        // Mirrors serializeRequest step for step, applied to the response.
        HttpResponse responseCopy = response.clone();
        if (responseCopy.headers != null && responseCopy.headers.size() > MAX_HEADER_COUNT) {
            Logger.info("Reducing header count from {} to {} from response", responseCopy.headers.size(), MAX_HEADER_COUNT);
            responseCopy.headers = reduceHeaderCount(responseCopy.headers);
        }
        if (responseCopy.body != null && responseCopy.body.length() > MAX_BODY_SIZE) {
            Logger.info("Reducing body size from {} to {} from response", responseCopy.body.length(), MAX_BODY_SIZE);
            responseCopy.body = responseCopy.body.substring(0, MAX_BODY_SIZE);
        }
        byte[] result = ObjectMapperBinaryConverter.convertToBytes(responseCopy);
        long time = System.currentTimeMillis() - t1;
        Logger.trace("Converting {} to binary JSON took: {}ms", response, time);
        if (time > 50) {
            Logger.warn("Converting object to binary JSON took too long.");
            Logger.warn("Response: headers len={}, body len={}, total len={}, time={}",
                    response.headers == null ? 0 : response.headers.size(), response.body == null ? 0 : response.body.length(), result.length, time);
        }
        return result;
    }

    /**
     * Only called when there are more than MAX_HEADER_COUNT headers. It keeps the first 50 entries
     * in whatever order the given map iterates, cuts keys and values to 150 characters, and
     * replaces a null value with the text "Null".
     */
    private static Map<String, String> reduceHeaderCount(Map<String, String> headers) {
        return headers.entrySet()
                .stream()
                .limit(MAX_HEADER_COUNT)
                .collect(Collectors.toMap(
                    entry -> {
                        String key = entry.getKey();
                        if (key.length() > MAX_HEADER_LEN) {
                            Logger.warn("Header key '{}' exceeded max length ({}), trimming.", key, MAX_HEADER_LEN);
                            key = key.substring(0, MAX_HEADER_LEN);
                        }
                        return key;
                    },
                    entry -> {
                        String value = entry.getValue();
                        if (value == null) {
                            Logger.warn("Header value for key '{}' contains null value.", entry.getKey());
                            return "Null";
                        } else if (value.length() > MAX_HEADER_LEN) {
                            Logger.warn("Header value for key '{}' exceeded max length ({}), trimming.", entry.getKey(), MAX_HEADER_LEN);
                            value = value.substring(0, MAX_HEADER_LEN);
                        }
                        return value;
                    },
                    (a, b) -> b, HashMap::new));
    }}
