/*
 * Holds one session's state: a random UUID string id, its capabilities, and named resources that
 * SessionManager closes on deletion.
 */
package dev.selviren.driver8.base.webdriver.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Session {

	/**
	 * The named group sessionId accepts exactly 36 hex digits or hyphens, the length of a UUID
	 * string.
	 */
	public static String uuidRegexpPattern = "(?<sessionId>[a-fA-F0-9-]{36})";
	public static String regexpPrefix = "/session/" + uuidRegexpPattern;

	public String uuid;
	public Map<String, Object> capabilities;
	public Map<String, AutoCloseable> resources = new HashMap<>();

	public Session(Map<String, Object> capabilities) {
		this.uuid = UUID.randomUUID().toString();
		this.capabilities = capabilities;
	}
}
