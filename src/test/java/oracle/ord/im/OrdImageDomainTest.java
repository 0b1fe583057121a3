/*
 * Saves employee rows whose Photo attribute is filled from a file path, from bytes, from a parsed
 * multipart upload or left empty, then checks that format, size, MIME type and bytes read back as
 * written. Pictures are drawn in memory with Java 2D and encoded with ImageIO. Every reconnect
 * removes the module and creates a new one, so the finds that follow read what the commit stored
 * rather than cached rows, and the Photos view is built again in the new module. Processing is
 * checked the same way: change, commit, reconnect, then check.
 */
package oracle.ord.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import oracle.jbo.ApplicationModule;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.client.Configuration;
import oracle.jbo.domain.Number;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The image attribute Photo of the example's Emp entity, saved in the EMP table, through a view
 * made at run time over the entity. The rows the tests add are deleted at the end.
 */
public class OrdImageDomainTest
{
  /**
   * The only employee ids the tests insert; tearDown looks each one up and removes it if it was
   * committed.
   */
  private static final int[] IDS = { 911, 912, 913, 914, 915 };

  private ApplicationModule mAM;

  @Before
  public void setUp()
  {
    connect();
  }

  @After
  public void tearDown()
  {
    // Pending changes are rolled back first, so an uncommitted insert, as in
    // imageOfANewRowIsNotConnected, is dropped rather than saved by the commit below.
    mAM.getTransaction().rollback();
    ViewObject photos = photos();
    for (int i = 0; i < IDS.length; i++)
    {
      Row[] rows = photos.findByKey(new Key(new Object[] { new Number(IDS[i]) }), 1);
      if (rows.length > 0)
        rows[0].remove();
    }
    mAM.getTransaction().commit();
    // Released with removal, so the next test starts from a new module with no cached rows.
    Configuration.releaseRootApplicationModule(mAM, true);
  }

  private void connect()
  {
    mAM = Configuration.createRootApplicationModule("sample.SampleModule", "SampleModuleLocal");
  }

  private ViewObject photos()
  {
    // The view exists only in the module that created it, so after each reconnect it is made again
    // on first use, ordered by EMP_ID.
    ViewObject photos = mAM.findViewObject("Photos");
    if (photos == null)
      photos = mAM.createViewObjectFromQueryClauses("Photos", "sample.Emp", "Emp.EMP_ID, Emp.NAME, " +
                                                    "Emp.SALARY, Emp.DEPT_ID, Emp.PHOTO, Emp.HIRED", "EMP Emp",
                                                    null, "Emp.EMP_ID");
    return photos;
  }

  private static byte[] picture(String format, int w, int h, Color color) throws Exception
  {
    // A white frame with a centred oval half its width and height; for 40 by 30 the oval is 20 by
    // 15 at (10, 7), since 30 / 4 rounds down to 7.
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, h);
    g.setColor(color);
    g.fillOval(w / 4, h / 4, w / 2, h / 2);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  private static OrdHttpUploadFile upload(byte[] content) throws Exception
  {
    // A multipart/form-data body with boundary XyZ: the part header, the raw content, then the
    // closing boundary. The header is ASCII written as ISO-8859-1, so header.length() equals its
    // byte count and the content starts that many bytes into the post.
    String header = "--XyZ\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"up.png\"\r\n" +
                    "Content-Type: image/png\r\n\r\n";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(header.getBytes("ISO-8859-1"));
    body.write(content);
    body.write("\r\n--XyZ--\r\n".getBytes("ISO-8859-1"));
    byte[] post = body.toByteArray();
    return OrdDomainUtil.getOrdHttpUploadFile("up.png", null, new ByteArrayInputStream(post),
                                              post.length, header.length(), "XyZ");
  }

  private Row insert(int id, OrdImageDomain image)
  {
    ViewObject photos = photos();
    Row row = photos.createRow();
    row.setAttribute("EmpId", new Number(id));
    row.setAttribute("Name", "Photo " + id);
    row.setAttribute("Photo", image);
    photos.insertRow(row);
    return row;
  }

  private Row find(int id)
  {
    // Expects the row to exist; a missing id ends in an array index exception rather than a failed
    // assertion.
    Row[] rows = photos().findByKey(new Key(new Object[] { new Number(id) }), 1);
    return rows[0];
  }

  private void reconnect()
  {
    Configuration.releaseRootApplicationModule(mAM, true);
    connect();
  }

  private static void check(Row row, String format, int w, int h, String mime,
                            byte[] bytes) throws Exception
  {
    OrdImageDomain image = (OrdImageDomain)row.getAttribute("Photo");
    assertEquals(format, image.getFormat());
    assertEquals(w, image.getWidth());
    assertEquals(h, image.getHeight());
    assertEquals(mime, image.getMimeType());
    // Processed images are checked with null bytes, as their new content matches no bytes the test
    // holds.
    if (bytes != null)
      assertArrayEquals(bytes, image.getDataInByteArray());
  }

  @Test
  public void imageIsLoadedSavedWithItsRowAndProcessed() throws Exception
  {
    byte[] png = picture("png", 40, 30, Color.BLUE);
    byte[] jpeg = picture("jpeg", 64, 48, Color.RED);
    File file = File.createTempFile("ord", ".png");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(png);
    out.close();

    insert(911, new OrdImageDomain(file.getPath()));
    insert(912, new OrdImageDomain(jpeg));
    insert(913, new OrdImageDomain(upload(png)));
    // The empty image on 914 is the target of processCopy below.
    insert(914, new OrdImageDomain());
    mAM.getTransaction().commit();

    reconnect();
    check(find(911), "PNG", 40, 30, "image/png", png);
    check(find(912), "JPEG", 64, 48, "image/jpeg", jpeg);
    check(find(913), "PNG", 40, 30, "image/png", png);

    OrdImageDomain image = (OrdImageDomain)find(911).getAttribute("Photo");
    // Scaling by 0.5 turns the 40 by 30 PNG into 20 by 15 in place; processCopy runs after it, so
    // the JPEG copy written into row 914's image is 20 by 15 too.
    image.process("scale=0.5");
    image.processCopy("fileFormat=JPEG", (OrdImageDomain)find(914).getAttribute("Photo"));
    mAM.getTransaction().commit();

    reconnect();
    check(find(911), "PNG", 20, 15, "image/png", null);
    check(find(914), "JPEG", 20, 15, "image/jpeg", null);
  }

  /**
   * An image set on a new row has no content in the database yet.
   */
  @Test
  public void imageOfANewRowIsNotConnected() throws Exception
  {
    OrdImageDomain image = new OrdImageDomain(picture("png", 8, 8, Color.BLUE));
    insert(915, image);
    try
    {
      image.process("scale=0.5");
      fail();
    }
    catch (NotConnectedException e)
    {
      // The full English text is compared, so any change to this message's wording fails the test.
      assertEquals("OJI-05002: Illegal state: the method process() is not supported while the " +
                   "object OrdImageDomain is not connected to the database.", e.getMessage());
    }
  }

  /**
   * A passivation that cannot write its temp file leaves the new image its content, which the
   * commit then saves.
   */
  @Test
  public void contentIsSavedAfterPassivationCouldNotWriteItsTempFile() throws Exception
  {
    byte[] png = picture("png", 8, 8, Color.BLUE);
    insert(915, new OrdImageDomain(png));
    File notADirectory = File.createTempFile("ord", ".tmp");
    notADirectory.deleteOnExit();
    // jbo.tmpdir points at an existing regular file, which cannot serve as a directory, so the
    // temp file cannot be created under it.
    System.setProperty("jbo.tmpdir", notADirectory.getPath());
    try
    {
      ((oracle.jbo.server.ApplicationModuleImpl)mAM).passivateState(null);
    }
    finally
    {
      // Cleared in finally so the unusable directory never reaches later tests, even when
      // passivation throws.
      System.clearProperty("jbo.tmpdir");
    }
    mAM.getTransaction().commit();

    reconnect();
    check(find(915), "PNG", 8, 8, "image/png", png);
  }

  /**
   * Content whose properties cannot be read is saved all the same, with the length of its source.
   */
  @Test
  public void contentThatIsNoImageIsSavedWithItsLength() throws Exception
  {
    // "no image" is eight ASCII characters, hence the expected length of 8.
    insert(915, new OrdImageDomain("no image".getBytes("US-ASCII")));
    mAM.getTransaction().commit();

    reconnect();
    OrdImageDomain image = (OrdImageDomain)find(915).getAttribute("Photo");
    assertEquals(8, image.getContentLength());
    assertNull(image.getFormat());
    assertEquals("no image", new String(image.getDataInByteArray(), "US-ASCII"));
  }
}
