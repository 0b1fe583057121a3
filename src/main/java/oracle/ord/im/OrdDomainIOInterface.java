/*
 * The setters for the content source differ in how they treat the previous source:
 * setContentSource releases it, while setContentSourceOnly leaves it to the caller and
 * clearContentSource drops it unreleased. The content and property methods declare SQLException
 * because they work on the stored content. The source methods and getObjectId declare no checked
 * exception.
 */
package oracle.ord.im;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jbo.domain.BlobDomain;

/**
 * The content and property access through which the domain utilities load an image domain from a
 * content source, passivate it and hand it over after a client post.
 */
public interface OrdDomainIOInterface
{
  /**
   * The number that tells this domain instance apart from the others of its class.
   */
  int getObjectId();

  /**
   * Sets the source the content is loaded from when the row is saved; a previous source is
   * released.
   */
  void setContentSource(OrdContentSource contentSource);

  /**
   * Sets the source without releasing the previous one or registering anything for it.
   */
  void setContentSourceOnly(OrdContentSource contentSource);

  /**
   * Returns the source last given to either setter until clearContentSource drops the reference.
   */
  OrdContentSource getContentSource();

  /**
   * Drops the reference to the content source without releasing it.
   */
  void clearContentSource();

  /**
   * The stored content as a BLOB attribute value.
   */
  BlobDomain getContentAsBlobDomain() throws SQLException;

  /**
   * A stream over the stored content.
   */
  InputStream getDataInStream() throws SQLException;

  /**
   * Deletes the stored content.
   */
  void deleteContent() throws SQLException;

  /**
   * Marks the content as stored locally in the database.
   */
  void setLocal() throws SQLException;

  /**
   * Reads the properties (format, size, MIME type...) from the stored content.
   */
  void setProperties() throws SQLException;

  String getMimeType() throws SQLException;

  void setMimeType(String mimeType) throws SQLException;

  /**
   * The length is an int, so content longer than Integer.MAX_VALUE bytes cannot be given here.
   */
  void setContentLength(int length) throws SQLException;

  /**
   * Sets the time of the last change; null stands for the current time.
   */
  void setUpdateTime(Timestamp time) throws SQLException;
}
