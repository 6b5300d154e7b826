/*
 * Packs the bytes of a read file into a response value. The file's name and four timestamps are
 * taken from a FileAllInformation record and stored alongside the bytes.
 */
package dev.selviren.driver8.samba.responses;

import com.hierynomus.msfscc.fileinformation.FileAllInformation;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.Date;

public class SambaReadResponse extends ResponseWithValue<SambaReadResponse.FileContent>
{
  public SambaReadResponse(byte[] fileContent, FileAllInformation fileAllInformation)
  {
    value = new FileContent(fileContent, fileAllInformation);
  }


  public static class FileContent
  {
    /**
     * Holds the caller's array itself, not a copy, so later changes to that array show through
     * here.
     */
    public final byte[] fileContent;
    public final String name;
    public final Date creationTime;
    public final Date modificationTime;
    public final Date lastAccessTime;
    public final Date lastWriteTime;


    /**
     * This constructor is package-private, so only code in this package builds it.
     * 'modificationTime' comes from the basic information's change time and is kept apart from the
     * last write time.
     */
    FileContent(byte[] fileContent, FileAllInformation fileAllInformation)
    {
      this.fileContent = fileContent;
      name = fileAllInformation.getNameInformation();
      creationTime = fileAllInformation.getBasicInformation().getCreationTime().toDate();
      modificationTime = fileAllInformation.getBasicInformation().getChangeTime().toDate();
      lastAccessTime = fileAllInformation.getBasicInformation().getLastAccessTime().toDate();
      lastWriteTime = fileAllInformation.getBasicInformation().getLastWriteTime().toDate();
    }
  }
}
