/*
 * Logs the class name, then registers the one SQL execute handler class with the router from
 * RestRouter.getInstance().
 */
package dev.selviren.driver8.sql;

import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.sql.handlers.Sql_execute;

import org.tinylog.Logger;

public class SqlDriver8 implements Driver8Initialiser {

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        RestRouter.getInstance()
                .registerHandler(Sql_execute.class);
    }
}
