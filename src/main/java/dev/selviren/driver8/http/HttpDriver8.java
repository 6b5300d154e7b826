/*
 * Registers the HTTP fetch handler with the shared REST router when initialise runs, after logging
 * the class's simple name.
 */
package dev.selviren.driver8.http;

import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.http.handlers.Http_fetch;

import org.tinylog.Logger;

public class HttpDriver8 implements Driver8Initialiser {

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        RestRouter.getInstance()
                .registerHandler(Http_fetch.class);
    }
}
