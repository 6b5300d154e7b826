/*
 * Serves the create-folder command of a WebDriver session. handle logs the request, takes the
 * SambaAdapter tied to the request's session and reads the 'folder' value from the payload. It
 * then sends whatever createFolder returns, wrapped in a RestResponse, back on the request's
 * channel.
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

public class Samba_create_folder implements WebDriverRequestHandler
{

  @Override
  public String getPathPattern()
  {
    return Session.regexpPrefix + "/samba/create_folder";
  }


  @Override
  public void handle(WebDriverRequest request)
      throws Exception
  {
    RestRequestHandler.logHandling(request);

    var sambaAdapter = SambaAdapter.get(request.session);
    // The cast needs the payload value to be a string. A missing key gives null, which the
    // assertion below rejects before the adapter is called.
    var folder = (String) request.postParams.get("folder");
    Assert.assertNotNull("path to folder must be specified in the payload under the key 'folder'", folder);

    RestHandler.sendBackWD(
        request.channel,
        new RestResponse(sambaAdapter.createFolder(folder))
    );
  }
}
