/*
 * Starts the Kafka flavour of Driver8 by passing itself to Driver8.startup as the only
 * initialiser. Its initialise method registers the read, write, create, list and delete handler
 * classes on the shared RestRouter, which is how Kafka operations become reachable over REST.
 */
package dev.selviren.driver8.kafka;

import dev.selviren.driver8.base.Driver8;
import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.kafka.handlers.Kafka_create;
import dev.selviren.driver8.kafka.handlers.Kafka_delete;
import dev.selviren.driver8.kafka.handlers.Kafka_list;
import dev.selviren.driver8.kafka.handlers.Kafka_read;
import dev.selviren.driver8.kafka.handlers.Kafka_write;

import org.tinylog.Logger;

public class KafkaDriver8 implements Driver8Initialiser {

    public static void main(String[] args) {
        KafkaDriver8 myself = new KafkaDriver8();
        Driver8 driver8 = new Driver8();

        // The array holds just this instance, so only the Kafka routes are contributed by this
        // entry point.
        Driver8Initialiser[] driver8Initialisers = {myself};

        driver8.startup(driver8Initialisers);
    }

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        // registerHandler returns the router, which lets the five handler classes be chained onto
        // the single shared instance.
        RestRouter.getInstance()
                .registerHandler(Kafka_read.class)
                .registerHandler(Kafka_write.class)
                .registerHandler(Kafka_create.class)
                .registerHandler(Kafka_list.class)
                .registerHandler(Kafka_delete.class);
    }
}
