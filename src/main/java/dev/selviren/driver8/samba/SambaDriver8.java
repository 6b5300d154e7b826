/*
 * Logs the class name, then registers the seven Samba handler classes with the router from
 * RestRouter.getInstance(). Together they cover listing, reading, writing, moving and deleting
 * files, and creating and deleting folders.
 */
package dev.selviren.driver8.samba;

import dev.selviren.driver8.base.Driver8Initialiser;
import dev.selviren.driver8.base.rest.RestRouter;
import dev.selviren.driver8.samba.handlers.Samba_create_folder;
import dev.selviren.driver8.samba.handlers.Samba_delete_file;
import dev.selviren.driver8.samba.handlers.Samba_delete_folder;
import dev.selviren.driver8.samba.handlers.Samba_list_files;
import dev.selviren.driver8.samba.handlers.Samba_move_file;
import dev.selviren.driver8.samba.handlers.Samba_read_file;
import dev.selviren.driver8.samba.handlers.Samba_write_file;

import org.tinylog.Logger;

public class SambaDriver8 implements Driver8Initialiser {

    @Override
    public void initialise() {
        Logger.info("Registering " + this.getClass().getSimpleName() + " routes");

        // Each call passes a handler class rather than an instance, and each result takes the next
        // call. The order of the chain is only the order of registration.
        RestRouter.getInstance()
                .registerHandler(Samba_list_files.class)
                .registerHandler(Samba_read_file.class)
                .registerHandler(Samba_write_file.class)
                .registerHandler(Samba_move_file.class)
                .registerHandler(Samba_delete_file.class)
                .registerHandler(Samba_create_folder.class)
                .registerHandler(Samba_delete_folder.class);
    }
}
