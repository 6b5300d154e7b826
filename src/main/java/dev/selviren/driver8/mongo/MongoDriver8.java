/*
 * Logs the class name, then registers the one Mongo execute handler class with the router from
 * RestRouter.getInstance().
 */
package dev.selviren.driver8.mongo;

import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.mongo.handlers.Mongo_execute;

import org.tinylog.Logger;

public class MongoDriver8 implements Driver8Initialiser {

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        RestRouter.getInstance()
                .registerHandler(Mongo_execute.class);
    }
}
