/*
 * Base for responses that carry their payload in one public value field.
 */
package dev.selviren.driver8.base.webdriver.responses;

public class ResponseWithValue<VALUE> {

	public VALUE value;
}
