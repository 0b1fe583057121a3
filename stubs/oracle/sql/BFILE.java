// Stand-in for the oracle.sql BFILE: a read-only binary file outside the database, here a file of
// the local file system named by its directory and file name.
package oracle.sql;

import java.io.File;
import java.sql.SQLException;

public class BFILE extends Datum
{
  private File mFile;

  public BFILE(String directory, String fileName)
  {
    mFile = new File(directory, fileName);
  }

  public long length() throws SQLException
  {
    if (!mFile.isFile())
    {
      throw new SQLException("File not found: " + mFile);
    }
    return mFile.length();
  }
}
