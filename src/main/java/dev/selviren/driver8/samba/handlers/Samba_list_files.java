/*
 * Handles the list-files command. It reads 'pathToFolder' from the payload and checks that it is
 * present. It sends back the SambaAdapter's listing of that folder for the request's session,
 * wrapped in a RestResponse.
 */
package dev.selviren.driver8.samba.handlers;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.samba.adapters.SambaAdapter;

public class Samba_list_files implements WebDriverRequestHandler {

  @Override
  public String getPathPattern() {
    return Session.regexpPrefix + "/samba/list_files";
  }


  @Override
  public void handle(WebDriverRequest request) throws Exception {
    RestRequestHandler.logHandling(request);

    SambaAdapter sambaAdapter = SambaAdapter.get(request.session);
    String pathToFolder = (String) request.postParams.get("pathToFolder");
    Assert.assertNotNull("path to folder must be specified in the payload under the key 'pathToFolder'",
        pathToFolder);

    // The listing is computed while the response is built. If the adapter fails, handle ends
    // before anything is written to the channel.
    RestHandler.sendBackWD(request.channel,
        new RestResponse(sambaAdapter.listFiles(pathToFolder)));
  }
}
