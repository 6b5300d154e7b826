/*
 * Handles the move-file command. It reads a source 'oldFile' and a target 'newFile' from the
 * payload and checks both. It replies with whatever the session's SambaAdapter returns from
 * moveFile, wrapped in a RestResponse.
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

public class Samba_move_file implements WebDriverRequestHandler
{

  @Override
  public String getPathPattern()
  {
    return Session.regexpPrefix + "/samba/move_file";
  }


  @Override
  public void handle(WebDriverRequest request)
      throws Exception
  {
    RestRequestHandler.logHandling(request);

    var sambaAdapter = SambaAdapter.get(request.session);
    var oldFile = (String) request.postParams.get("oldFile");
    var newFile = (String) request.postParams.get("newFile");
    // Both paths are validated before the adapter is touched, and the old path is checked first.
    Assert.assertNotNull("path to old file must be specified in the payload under the key 'oldFile'", oldFile);
    Assert.assertNotNull("path to new file must be specified in the payload under the key 'newFile'", newFile);

    RestHandler.sendBackWD(
        request.channel,
        new RestResponse(sambaAdapter.moveFile(oldFile, newFile))
    );
  }
}
