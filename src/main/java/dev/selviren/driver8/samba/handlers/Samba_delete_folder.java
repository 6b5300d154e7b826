/*
 * Handles the delete-folder command. It reads 'pathToFolder' and a 'recursive' flag from the
 * payload and checks the path. It asks the session's SambaAdapter to delete the folder, then
 * replies with an empty RestResponse once deletion returns.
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

public class Samba_delete_folder implements WebDriverRequestHandler
{

  @Override
  public String getPathPattern()
  {
    return Session.regexpPrefix + "/samba/delete_folder";
  }


  @Override
  public void handle(WebDriverRequest request)
      throws Exception
  {
    RestRequestHandler.logHandling(request);

    var sambaAdapter = SambaAdapter.get(request.session);
    var pathToFolder = (String) request.postParams.get("pathToFolder");
    // Boolean.parseBoolean gives true only for the text 'true', in any case. A missing key (null),
    // 'yes' or '1' all give false, so deletion is non-recursive unless asked for. The value must
    // arrive as a string, since it is cast before parsing.
    var recursive = Boolean.parseBoolean((String) request.postParams.get("recursive"));
    Assert.assertNotNull("path to pathToFolder to be deleted must be specified in the payload under the key 'pathToFolder'", pathToFolder);

    sambaAdapter.deleteFolder(pathToFolder, recursive);

    RestHandler.sendBackWD(
        request.channel,
        new RestResponse()
    );
  }
}
