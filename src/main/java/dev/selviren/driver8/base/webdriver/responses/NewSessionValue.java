/*
 * Payload of a new session: its id and a reference to its capabilities map, not a copy.
 */
package dev.selviren.driver8.base.webdriver.responses;

import dev.selviren.driver8.base.webdriver.managers.Session;

import java.util.Map;

class NewSessionValue {

	public String sessionId;
	public Map<String, Object> capabilities;

	public NewSessionValue(Session session) {
		this.sessionId = session.uuid;
		this.capabilities = session.capabilities;
	}
}
