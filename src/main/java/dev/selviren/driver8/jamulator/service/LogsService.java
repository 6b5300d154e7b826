/*
 * Persists request and response logs on a background worker group and reads them back as
 * RequestLogRecord lists. Writes run on Workers.logExecutorGroup and catch every Throwable, so a
 * failed save is only logged and never reaches the caller. A matched request is stored against its
 * rule, looked up by name; an unmatched one is stored with no rule. A response is attached later
 * through a record carrying only the log id and the serialized response.
 */
package dev.selviren.driver8.jamulator.service;

import dev.selviren.driver8.jamulator.api.HttpResponse;
import dev.selviren.driver8.jamulator.engine.RequestLogRecord;
import dev.selviren.driver8.jamulator.engine.Workers;
import dev.selviren.driver8.jamulator.persistance.LogConversionUtils;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.persistance.entity.SerializedLog;
import dev.selviren.driver8.jamulator.persistance.repository.LogsRepository;
import dev.selviren.driver8.jamulator.persistance.repository.RuleRepositoryCached;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.tinylog.Logger;

public class LogsService {
	private static final LogsService instance = new LogsService(
			LogsRepository.getInstance(), RuleRepositoryCached.getInstance()
	);

	public static LogsService getInstance() {
		return instance;
	}

	private final LogsRepository logsRepository;
	private final RuleRepositoryCached ruleRepository;

	private LogsService(LogsRepository logsRepository, RuleRepositoryCached ruleRepository) {
		this.logsRepository = logsRepository;
		this.ruleRepository = ruleRepository;
	}

	/**
	 * Gets a fresh random id and a null rule, which marks the record as unmatched.
	 */
	public void saveLogAsync(RequestLogRecord log) {
		Workers.logExecutorGroup.execute(() -> {
			try {
				logsRepository.save(LogConversionUtils.convert(UUID.randomUUID(), null, log));
			} catch (Throwable t) {
				Logger.error(t, "Unable to save log (with unmatched rule)");
			}
		});
	}

	/**
	 * A null ruleName is rejected synchronously without queuing anything. The rule is looked up
	 * only when the task runs, so a rule deleted in the meantime drops the log with a warning.
	 */
	public void saveLogAsync(RequestLogRecord log, String ruleName, UUID logId) {
		if (ruleName == null) {
			Logger.error("Unable to store rule log. Rule id is null.");
			return;
		}

		Workers.logExecutorGroup.execute(() -> {
			try {
				Optional<JamulatorRule> rule = ruleRepository.findByName(ruleName);

				if (rule.isEmpty()) {
					Logger.warn("Unable to store rule log. Rule with id {} not found.", ruleName);
					return;
				}

				SerializedLog logEntity = LogConversionUtils.convert(logId, rule.get(), log);
				logsRepository.save(logEntity);
			} catch (Throwable t) {
				Logger.error(t, "Unable to store log record.");
			}
		});
	}

	public List<RequestLogRecord> getUnmatchedLogRecords() {
		List<SerializedLog> unmatchedLogs = logsRepository.findUnmatchedLogsFromLast2Days();
		return LogConversionUtils.convertList(unmatchedLogs);
	}

	public List<RequestLogRecord> getLogsByRuleName(String ruleName) {
		List<SerializedLog> ruleLogs = logsRepository.findLogsByRuleName(ruleName);
		return LogConversionUtils.convertList(ruleLogs);
	}

	/**
	 * The entity carries only logId and the response, so logId must be the one given to
	 * saveLogAsync for the same request to link the two.
	 */
	public void saveLogResponseAsync(UUID logId, HttpResponse response) {
		Workers.logExecutorGroup.execute(() -> {
			try {
				SerializedLog serializedLog = new SerializedLog();
				serializedLog.setId(logId);
				serializedLog.setResponse(LogConversionUtils.serializeResponse(response));
				logsRepository.save(serializedLog);
			} catch (Throwable t) {
				Logger.error(t, "Unable to save log response.");
			}
		});
	}

	public void cleanupLogs() {
		Logger.info("Cleaning up logs");
		int updates = logsRepository.deleteDanglingLogs();
		// The cutoff is ten days before the current local time: a run at noon removes logs older
		// than noon ten days earlier.
		int old = logsRepository.deleteOldLogs(LocalDateTime.now().minusDays(10));
		Logger.info("Cleaned up {} dangling logs and {} old logs", updates, old);
	}
}
