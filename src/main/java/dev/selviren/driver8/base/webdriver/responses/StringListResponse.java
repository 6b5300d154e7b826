/*
 * Response whose value is the given list of strings, stored as passed.
 */
package dev.selviren.driver8.base.webdriver.responses;

import java.util.List;

public class StringListResponse extends ResponseWithValue<List<String>> {

	public StringListResponse(List<String> value) {
		this.value = value;
	}
}
