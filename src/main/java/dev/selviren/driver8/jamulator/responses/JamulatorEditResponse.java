/*
 * Response whose value carries a success flag and a message describing an outcome.
 */
package dev.selviren.driver8.jamulator.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

public class JamulatorEditResponse extends ResponseWithValue<JamulatorEditResponse.EditResult> {

  /**
   * Sets the inherited value field to a new result.
   */
  public JamulatorEditResponse(boolean success, String message) {
    value = new EditResult(success, message);
  }

  public static class EditResult {
    public boolean success;
    public String message;

    public EditResult(boolean success, String message) {
      this.success = success;
      this.message = message;
    }
  }
}
