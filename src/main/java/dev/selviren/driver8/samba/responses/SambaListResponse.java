/*
 * Turns a directory listing from the SMB library into a response value. The constructor wraps the
 * entries in ListOfFiles, which converts each FileIdBothDirectoryInformation into a plain map.
 * Each map holds the entry's name, its size and four timestamps.
 */
package dev.selviren.driver8.samba.responses;

import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;

import dev.selviren.driver8.base.webdriver.responses.ResponseWithValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SambaListResponse extends ResponseWithValue<SambaListResponse.ListOfFiles>
{
  public SambaListResponse(Collection<FileIdBothDirectoryInformation> filesAndFoldersList)
  {
    value = new ListOfFiles(filesAndFoldersList);
  }


  public static class ListOfFiles
  {
    /**
     * Holds one map per listed entry, in the iteration order of the collection passed in. An empty
     * listing gives an empty list.
     */
    public final Collection<Map<String, Object>> filesAndFolders;

    public ListOfFiles(Collection<FileIdBothDirectoryInformation> filesAndFolders)
    {
      this.filesAndFolders = filesAndFolders.stream().map(ListOfFiles::fileInformationToMap).collect(Collectors.toList());
    }


    /**
     * Builds a fresh HashMap with six keys. 'size' is the entry's end-of-file value in bytes.
     * 'modificationTime' is taken from the change time, not from the last write time, which has
     * its own key.
     */
    private static Map<String, Object> fileInformationToMap(FileIdBothDirectoryInformation fileInformation)
    {
      Map<String, Object> mapFileInformation = new HashMap<>();
      mapFileInformation.put("name", fileInformation.getFileName());
      mapFileInformation.put("size", fileInformation.getEndOfFile());
      mapFileInformation.put("creationTime", fileInformation.getCreationTime().toDate());
      mapFileInformation.put("modificationTime", fileInformation.getChangeTime().toDate());
      mapFileInformation.put("lastAccessTime", fileInformation.getLastAccessTime().toDate());
      mapFileInformation.put("lastWriteTime", fileInformation.getLastWriteTime().toDate());

      return mapFileInformation;
    }
  }
}
