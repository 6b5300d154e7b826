/*
 * Only logs its registration line; unlike the other initialisers, it registers no routes with the
 * router.
 */
package dev.selviren.driver8.sftp;

import dev.selviren.driver8.base.Driver8Initialiser;

import org.tinylog.Logger;

public class SftpDriver8 implements Driver8Initialiser {

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");
    }
}
