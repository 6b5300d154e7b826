/*
 * Handles the read-file command. It checks that 'pathToFile' is in the payload and asks the
 * session's SambaAdapter to read that file. The result goes back in a RestResponse on the
 * request's channel.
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

public class Samba_read_file implements WebDriverRequestHandler
{

  @Override
  public String getPathPattern()
  {
    return Session.regexpPrefix + "/samba/read_file";
  }


  @Override
  public void handle(WebDriverRequest request)
      throws Exception
  {
    RestRequestHandler.logHandling(request);

    SambaAdapter sambaAdapter = SambaAdapter.get(request.session);
    // A missing key yields null rather than an exception. The assertion below is what turns an
    // incomplete payload into a readable error.
    String pathToFile = (String) request.postParams.get("pathToFile");
    Assert.assertNotNull("path to file must be specified in the payload under the key 'pathToFile'", pathToFile);

    RestHandler.sendBackWD(
        request.channel,
        new RestResponse(sambaAdapter.readFile(pathToFile))
    );
  }
}
