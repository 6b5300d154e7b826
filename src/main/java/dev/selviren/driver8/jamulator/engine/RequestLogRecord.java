package dev.selviren.driver8.jamulator.engine;

import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.HttpResponse;
import dev.selviren.driver8.jamulator.persistance.entity.ObjectMapperBinaryConverter;

/**
 * One logged exchange: an incoming request with the response it got (or the error it caused), or a request the
 * rule sent out (incoming false) with the response that came back.
 */
public class RequestLogRecord {

    public HttpRequest request;
    public HttpResponse response;
    public long startTime;
    public boolean incoming;
    public String error;

    public RequestLogRecord(HttpRequest request, HttpResponse response, long startTime, boolean incoming) {
        this.request = request;
        this.response = response;
        this.startTime = startTime;
        this.incoming = incoming;
    }

    public RequestLogRecord(HttpRequest request, HttpResponse response, long startTime) {
        this(request, response, startTime, true);
    }

    public RequestLogRecord(HttpRequest request, long startTime, Throwable error) {
        this(request, null, startTime, true);
        this.error = error.toString();
    }

    public RequestLogRecord(byte[] requestSerialized, byte[] responseSerialized, long startTime, boolean incoming, String error) {
        this(ObjectMapperBinaryConverter.convertToObj(requestSerialized, HttpRequest.class),
                ObjectMapperBinaryConverter.convertToObj(responseSerialized, HttpResponse.class), startTime, incoming);
        this.error = error;
    }
}
