/*
 * Runs one SQL statement, sent as the query post parameter, against the database named in the
 * session's capabilities, and sends the outcome back on the request's channel. Each request opens
 * and closes its own JDBC connection and statement. A statement whose first result is rows comes
 * back as column labels plus rows of values; any other comes back as its update count.
 */
package dev.selviren.driver8.sql.handlers;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.sql.responses.ResultSetResponse;
import dev.selviren.driver8.sql.responses.UpdateResponse;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

public class Sql_execute implements WebDriverRequestHandler {

    private final String regex = Session.regexpPrefix + "/pn5-sql/execute";

    @Override
    public String getPathPattern() {
        return regex;
    }

    @Override
    public void handle(WebDriverRequest request) throws Exception {
        RestRequestHandler.logHandling(request);

        Map<String, Object> capabilities = request.session.capabilities;
        // Capabilities are cast directly, so a value of another type fails with
        // ClassCastException; a timeout sent as a string is one example. Username and password may
        // be null and are passed on as such.
        String url = (String) capabilities.get("pn5:sqlUrl");
        String username = (String) capabilities.get("pn5:sqlUsername");
        String password = (String) capabilities.get("pn5:sqlPassword");
        Integer timeout = (Integer) capabilities.get("pn5:queryTimeout");
        String query = (String) request.postParams.get("query");

        Assert.assertNotNull("url must be specified as session capability under the key pn5:sqlUrl", url);
        Assert.assertNotNull("query must be provided", query);

        // A missing timeout defaults to 60 seconds. An explicit 0 is kept, and in JDBC it means no
        // limit.
        if (timeout == null) {
            timeout = 60;
        }
        Logger.debug("Connecting to database on: {} with query timeout: {} s", url, timeout);

        try (Connection connection = DriverManager.getConnection(url, username, password);
             Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(timeout);

            // execute returns true when the first result is a ResultSet, and false for an update
            // count or no result. Only this first result is read.
            if (statement.execute(query)) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    List<String> columns = new ArrayList<>();
                    // JDBC columns are numbered from 1. Labels follow SQL aliases: SELECT id AS n
                    // gives n.
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        columns.add(metaData.getColumnLabel(i));
                    }
                    List<List<Object>> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            Object value = resultSet.getObject(i);
                            // SQL arrays become Java arrays through getArray, so the row holds no
                            // driver Array object. Other values go out as the driver returned
                            // them.
                            row.add(value instanceof Array array ? array.getArray() : value);
                        }
                        rows.add(row);
                    }
                    Logger.debug("Response from database received, sending back to client: {} rows", rows.size());
                    // The reply is sent inside the try blocks, while the result set and connection
                    // are still open.
                    RestHandler.sendBackWD(request.channel, new RestResponse(new ResultSetResponse(columns, rows)));
                }
            } else {
                // A value of -1 means the statement gave no update count; JDBC returns it when
                // there is no result at all.
                int affectedCount = statement.getUpdateCount();
                Logger.debug("Response from database received, sending back to client: {} affected rows", affectedCount);
                RestHandler.sendBackWD(request.channel, new RestResponse(new UpdateResponse(affectedCount)));
            }
        }
    }
}
