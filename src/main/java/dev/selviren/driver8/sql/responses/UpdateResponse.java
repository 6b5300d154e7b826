/*
 * Wraps a statement's affected-row count as the response value.
 */
package dev.selviren.driver8.sql.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

public class UpdateResponse extends ResponseWithValue<UpdateResponse.UpdateValue> {
  public UpdateResponse(int affectedCount) {
    super();
    // The count is stored exactly as given, with no range check.
    value = new UpdateValue(affectedCount);
  }

  public static class UpdateValue {
    public int affectedCount;

    public UpdateValue(int affectedCount) {
      this.affectedCount = affectedCount;
    }
  }
}
