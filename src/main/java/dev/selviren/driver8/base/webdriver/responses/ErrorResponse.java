/*
 * Error response whose value holds the message and, when given, the throwable's message.
 */
package dev.selviren.driver8.base.webdriver.responses;

public class ErrorResponse extends ResponseWithValue<ErrorValue> {

	public ErrorResponse(String errorMessage, Throwable e) {
		value = new ErrorValue(errorMessage, e);
	}
	
	public ErrorResponse(String errorMessage) {
		value = new ErrorValue(errorMessage,null);
	}

}
