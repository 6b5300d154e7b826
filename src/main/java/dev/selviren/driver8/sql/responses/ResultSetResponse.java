/*
 * Wraps a query result as a response value whose body holds the column names, the row lists and a
 * row count taken from the rows.
 */
package dev.selviren.driver8.sql.responses;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.List;

public class ResultSetResponse extends ResponseWithValue<ResultSetResponse.ResultSetValue> {
  public ResultSetResponse(List<String> columns, List<List<Object>> rows) {
    super();
    value = new ResultSetValue(columns, rows);
  }

  public static class ResultSetValue {
    public Body body = new Body();

    public ResultSetValue(List<String> columns, List<List<Object>> rows) {
      // The count comes from rows.size(), so three rows give num_rows 3, and a null rows list
      // throws here.
      this.body.num_rows = (long) rows.size();
      this.body.columns = columns;
      this.body.rows = rows;
    }

    public static class Body {
      public Long num_rows;
      public List<String> columns;
      public List<List<Object>> rows;
    }
  }
}
