/*
 * Keeps the process-wide table of live sessions, keyed by id string. createSession builds and
 * stores a Session, get and sessionIdFromPath let handlers find it from a URL, and deleteSession
 * removes it and closes its resources.
 */
package dev.selviren.driver8.base.webdriver.managers;

import dev.selviren.driver8.base.webdriver.responses.CreateSessionResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tinylog.Logger;

public class SessionManager {

	private static volatile SessionManager instance;

	/**
	 * The volatile field lets the unlocked first check see a fully built instance, and the second
	 * check inside the lock stops two threads from each creating one.
	 */
	public static SessionManager getInstance() {

		if (instance == null) {
			synchronized (SessionManager.class) {
				if (instance == null) {
					instance = new SessionManager();
				}
			}
		}

		return instance;
	}

	Map<String, Session> sessions = new ConcurrentHashMap<>();

	final Pattern pattern = Pattern.compile(Session.regexpPrefix + ".*");

	@SuppressWarnings("unchecked")
	public CreateSessionResponse createSession(Map<String, Object> params) {

		Map<String, Object> capabilities = new HashMap<>();

		// Legacy desiredCapabilities wins when present and is used as that same map object;
		// otherwise the W3C-style capabilities object is merged.
		if (params.containsKey("desiredCapabilities") && params.get("desiredCapabilities") instanceof Map) {
			capabilities = (Map<String, Object>) params.get("desiredCapabilities");
		} else {
			if (params.containsKey("capabilities") && params.get("capabilities") instanceof Map) {
				Map<String, Object> caps = (Map<String, Object>) params.get("capabilities");

				// alwaysMatch goes in first and only the first firstMatch entry follows,
				// overriding shared keys: {browserName: a} plus [{browserName: b, x: 1}] gives
				// {browserName: b, x: 1}.
				if (caps.get("alwaysMatch") instanceof Map) {
					capabilities.putAll((Map<String, Object>) caps.get("alwaysMatch"));
				}

				if (caps.containsKey("firstMatch") && caps.get("firstMatch") instanceof List) {
					List<Map<String, Object>> firstMatch = ((List<Map<String, Object>>) caps.get("firstMatch"));
					if (firstMatch.size() >= 1) {
						capabilities.putAll(firstMatch.get(0));
					}
				}
			}
		}

		Session session = new Session(capabilities);
		sessions.put(session.uuid, session);
		return new CreateSessionResponse(session);
	}

	public boolean deleteSession(UUID uuid) {
		Session session = sessions.remove(uuid.toString());

		if (session == null) {
			return false;
		}

		// Each close has its own try, so a failing resource is logged and the rest still close.
		session.resources.forEach((key, resource) -> {
			try {
				resource.close();
				Logger.debug("Closed resource " + key + " for session " + uuid);
			} catch (Exception e) {
				Logger.warn("While closing resource " + key + " exception thrown: " + e.getMessage());
			}
		});

		return true;
	}

	public Session get(String sessionId) {
		return sessions.get(sessionId);
	}

	public String sessionIdFromPath(String path) {

		// The match must cover the whole path, so /session/<36 id chars>/url yields the id while
		// /status yields null.
		final Matcher matcher = pattern.matcher(path);
		if (!matcher.matches()) {
			return null;
		}

		return matcher.group("sessionId");
	}
}
