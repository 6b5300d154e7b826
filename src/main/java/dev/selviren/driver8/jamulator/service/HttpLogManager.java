/*
 * Records HTTP traffic through LogsService, as a single shared instance. Requests matched by a
 * rule are saved asynchronously under the rule's name with a fresh random id, while unmatched
 * requests are saved without a rule or id. A forwarded request is saved before its response
 * exists; its returned id is later passed to addResponse to attach the response. Reads return
 * either a rule's records that have a request, or the unmatched records.
 */
package dev.selviren.driver8.jamulator.service;

import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.HttpResponse;
import dev.selviren.driver8.jamulator.engine.RequestLogRecord;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class HttpLogManager {

  private final LogsService logsService;
  private static final HttpLogManager instance = new HttpLogManager(LogsService.getInstance());

  public static HttpLogManager getInstance() {
    return instance;
  }

  private HttpLogManager(LogsService logsService) {
    this.logsService = logsService;
  }

  public void addMatchedLogRecord(HttpRequest request, FullHttpResponse response, long startTime, JamulatorRule rule) {
    // The Netty response is converted to the API response type before it is stored.
    addRuleRecord(rule, new RequestLogRecord(request, HttpResponse.fromFullHttpResponse(response), startTime));
  }

  public void addUnmatchedLogRecord(HttpRequest request, long startTime) {
    RequestLogRecord record = new RequestLogRecord(request, null, startTime);
    logsService.saveLogAsync(record);
  }

  public void addMatchedFailedLogRecord(HttpRequest request, long startTime, Throwable error, JamulatorRule rule) {
    addRuleRecord(rule, new RequestLogRecord(request, startTime, error));
  }

  public UUID addForwardRequestLogRecord(HttpRequest request, long startTime, JamulatorRule rule) {
    return addRuleRecord(rule, new RequestLogRecord(request, null, startTime, false));
  }

  public List<RequestLogRecord> getValidRecordsByRule(JamulatorRule rule) {
    return logsService.getLogsByRuleName(rule.getName()).stream()
            .filter(r -> r.request != null)
            .collect(Collectors.toList());
  }

  public List<RequestLogRecord> getUnmatchedLogRecords() {
    return logsService.getUnmatchedLogRecords();
  }

  private UUID addRuleRecord(JamulatorRule rule, RequestLogRecord record) {
    // The id is generated here, not by the store, so it can be returned before the asynchronous
    // save completes.
    UUID res = UUID.randomUUID();
    logsService.saveLogAsync(record, rule.getName(), res);
    return res;
  }

  public void addResponse(UUID logId, HttpResponse response) {
    logsService.saveLogResponseAsync(logId, response);
  }
}
