/*
 * Response whose value is the given single string.
 */
package dev.selviren.driver8.base.webdriver.responses;

public class StringResponse extends ResponseWithValue<String> {

	public StringResponse(String value) {
		this.value = value;
	}
}
