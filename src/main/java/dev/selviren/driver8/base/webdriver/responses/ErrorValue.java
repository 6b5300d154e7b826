/*
 * Error payload: without a throwable, error is "no details"; with one, message becomes "text,
 * throwable message".
 */
package dev.selviren.driver8.base.webdriver.responses;

class ErrorValue {
	public String error;
	public String message;

	public ErrorValue(String errorMessage, Throwable e) {
		if (e == null) {
			this.message = errorMessage;
			this.error = "no details";
		} else {
			this.message = errorMessage + ", " + e.getMessage();
			this.error = "see message";
		}
	}
}
