/*
 * Response for a new session, whose value carries the session id and capabilities.
 */
package dev.selviren.driver8.base.webdriver.responses;

import dev.selviren.driver8.base.webdriver.managers.Session;

public class CreateSessionResponse extends ResponseWithValue<NewSessionValue> {

	public CreateSessionResponse(Session session) {
		value = new NewSessionValue(session);
	}
}
