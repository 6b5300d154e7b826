/*
 * Status payload that always reports ready true with message "ready".
 */
package dev.selviren.driver8.base.webdriver.responses;

public class StatusResponse {

	public boolean ready = true;
	public String message = "ready";
}
