/*
 * Handles the write-file command. The payload carries a target 'fileName' and the content as
 * Base64 text under 'file'. The content is decoded to bytes and passed with the name to the
 * session's SambaAdapter, and writeFile's result is sent back in a RestResponse.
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

import java.util.Base64;

public class Samba_write_file implements WebDriverRequestHandler
{

  @Override
  public String getPathPattern()
  {
    return Session.regexpPrefix + "/samba/write_file";
  }


  @Override
  public void handle(WebDriverRequest request)
      throws Exception
  {
    RestRequestHandler.logHandling(request);

    var sambaAdapter = SambaAdapter.get(request.session);
    var fileName = (String) request.postParams.get("fileName");
    var encodedFile = (String) request.postParams.get("file");
    Assert.assertNotNull("file name must be specified in the payload under the key 'fileName'", fileName);
    Assert.assertNotNull("file content must be specified in the payload under the key 'file'", encodedFile);
    // Decoding comes after the null checks because decode(null) would throw a
    // NullPointerException. The basic decoder rejects any character outside the Base64 alphabet,
    // line breaks included, with IllegalArgumentException. Every 4 input characters give at most 3
    // bytes, so 8 characters ending in one '=' give 5 bytes.
    var fileContent = Base64.getDecoder().decode(encodedFile);

    RestHandler.sendBackWD(
        request.channel,
        new RestResponse(sambaAdapter.writeFile(fileName, fileContent))
    );
  }
}
