/*
 * Reports the metadata of a written file, without its content. From a FileAllInformation record it
 * copies the name, the size and four timestamps into the response value.
 */
package dev.selviren.driver8.samba.responses;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.Date;

public class SambaWriteResponse extends ResponseWithValue<SambaWriteResponse.RecordMetadataItem>
{
  public SambaWriteResponse(FileAllInformation fileAllInformation)
  {
    value = new RecordMetadataItem(fileAllInformation);
  }


  public static class RecordMetadataItem
  {
    public final String name;
    public final long size;
    public final Date creationTime;
    public final Date modificationTime;
    public final Date lastAccessTime;
    public final Date lastWriteTime;


    RecordMetadataItem(FileAllInformation fileAllInformation)
    {
      name = fileAllInformation.getNameInformation();
      // Size is the end-of-file value from the standard information block, which is the file's
      // length in bytes.
      size = fileAllInformation.getStandardInformation().getEndOfFile();
      creationTime = fileAllInformation.getBasicInformation().getCreationTime().toDate();
      // As in the other Samba responses, 'modificationTime' maps to the change time, while
      // lastWriteTime keeps the write time.
      modificationTime = fileAllInformation.getBasicInformation().getChangeTime().toDate();
      lastAccessTime = fileAllInformation.getBasicInformation().getLastAccessTime().toDate();
      lastWriteTime = fileAllInformation.getBasicInformation().getLastWriteTime().toDate();
    }
  }
}
