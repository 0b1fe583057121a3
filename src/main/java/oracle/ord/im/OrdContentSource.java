package oracle.ord.im;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the content of an image domain comes from before it is loaded into the database: a byte
 * array, a file or an HTTP upload. The content is read through getInputStream and the source is
 * released once the content has been taken.
 */
public interface OrdContentSource
{
  /**
   * A stream over the whole content.
   */
  InputStream getInputStream() throws IOException;

  /**
   * The content length in bytes, -1 when the source does not know it.
   */
  int getContentLength() throws IOException;

  /**
   * The MIME type of the content, null when it is not known.
   */
  String getMimeType();

  /**
   * Frees the content held by this source.
   */
  void release();
}
