// Stand-in for the oracle.ord.im OrdImage: an image object. Its content is kept in the BLOB of its
// source (importData/importFrom read it from an external FILE or HTTP source); its properties
// (height, width, content length, file format, content format, compression format, MIME type) are
// read from the image bytes with javax.imageio. process and processCopy carry out the image
// commands scale, fixedScale, maxScale, cut, rotate, flip, mirror and fileFormat with java.awt.geom
// transforms and write the result through ImageIO in the image's format or the one named. toDatum
// gives the attributes as a STRUCT in the order of the SQL type, the source as a STRUCT of its own.
package oracle.ord.im;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import oracle.jdbc.driver.OracleConnection;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OrdImage extends OrdImageBase implements CustomDatum, CustomDatumFactory
{
  protected OracleConnection conn;

  public OrdImage()
  {
  }

  /**
   * The image of a STRUCT read from the database; a SQL NULL gives null.
   */
  public CustomDatum create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
    {
      return null;
    }
    OrdImage image = new OrdImage();
    image._struct = new MutableStruct((STRUCT)d, _sqlType, _factory);
    image._ctx = new _Ctx(((STRUCT)d).getJavaSqlConnection());
    image.conn = image._ctx.getConnection();
    return image;
  }

  public Datum toDatum(OracleConnection c) throws SQLException
  {
    OrdSource source = get_Source();
    return new STRUCT(null, c, new Object[]
      {
        (source != null) ? source.toDatum(c) : null, get_Height(), get_Width(), get_ContentLength(),
        get_FileFormat(), get_ContentFormat(), get_CompressionFormat(), get_MimeType()
      });
  }

  // ======================= source and content =======================

  public void setSourceObject(OrdSource source) throws SQLException
  {
    set_Source(source);
  }

  /**
   * Takes all attribute values of other; the source is copied, its BLOB shared.
   */
  public void copyObject(OrdImage other) throws SQLException
  {
    OrdSource source = other.get_Source();
    set_Source((source != null) ? source.copy() : null);
    set_Height(other.get_Height());
    set_Width(other.get_Width());
    set_ContentLength(other.get_ContentLength());
    set_FileFormat(other.get_FileFormat());
    set_ContentFormat(other.get_ContentFormat());
    set_CompressionFormat(other.get_CompressionFormat());
    set_MimeType(other.get_MimeType());
  }

  public BLOB getContent() throws SQLException
  {
    OrdSource source = get_Source();
    return (source != null) ? source.getLocaldata() : null;
  }

  public BLOB getContentReadOnly() throws SQLException
  {
    return getContent();
  }

  public void setContent(BLOB content) throws SQLException
  {
    OrdSource source = get_Source();
    source.setLocaldata(content);
    set_Source(source);
  }

  public boolean isLocal() throws SQLException
  {
    Integer local = get_Source().getLocal();
    return local != null && local.intValue() == 1;
  }

  public void setLocal() throws SQLException
  {
    OrdSource source = get_Source();
    source.setLocal(Integer.valueOf(1));
    set_Source(source);
  }

  public void clearLocal() throws SQLException
  {
    OrdSource source = get_Source();
    source.setLocal(Integer.valueOf(0));
    set_Source(source);
  }

  /**
   * Empties the content BLOB; the properties stay.
   */
  public void deleteContent() throws SQLException
  {
    if (getContent() != null)
    {
      writeContent(new byte[0]);
    }
  }

  public void setSource(String type, String location, String name) throws SQLException
  {
    OrdSource source = get_Source();
    source.setSrctype(type);
    source.setSrclocation(location);
    source.setSrcname(name);
    set_Source(source);
  }

  public String getSourceType() throws SQLException
  {
    return get_Source().getSrctype();
  }

  public String getSourceLocation() throws SQLException
  {
    return get_Source().getSrclocation();
  }

  public String getSourceName() throws SQLException
  {
    return get_Source().getSrcname();
  }

  /**
   * The external source as one address, type://location/name, null when no source type is set.
   */
  public String getSource() throws SQLException
  {
    OrdSource source = get_Source();
    if (source.getSrctype() == null)
    {
      return null;
    }
    return source.getSrctype().toLowerCase() + "://" + source.getSrclocation() + "/" +
           source.getSrcname();
  }

  /**
   * The external FILE source as a BFILE.
   */
  public BFILE getBFILE() throws SQLException
  {
    OrdSource source = get_Source();
    if (!"FILE".equalsIgnoreCase(source.getSrctype()))
    {
      throw new SQLException("The source of the image is not a FILE source: " +
                             source.getSrctype());
    }
    return new BFILE(source.getSrclocation(), source.getSrcname());
  }

  public Timestamp getUpdateTime() throws SQLException
  {
    return get_Source().getUpdatetime();
  }

  /**
   * null sets the current time.
   */
  public void setUpdateTime(Timestamp time) throws SQLException
  {
    OrdSource source = get_Source();
    source.setUpdatetime((time != null) ? time : new Timestamp(System.currentTimeMillis()));
    set_Source(source);
  }

  // ======================= loading and reading =======================

  public boolean loadDataFromFile(String fileName) throws SQLException, IOException
  {
    InputStream in = new FileInputStream(fileName);
    try
    {
      return loadDataFromInputStream(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Replaces the content by the stream's bytes and marks it local; the properties stay until
   * setProperties.
   */
  public boolean loadDataFromInputStream(InputStream in) throws SQLException, IOException
  {
    return loadDataFromByteArray(in.readAllBytes());
  }

  public boolean loadDataFromByteArray(byte[] bytes) throws SQLException, IOException
  {
    writeContent(bytes);
    setLocal();
    setUpdateTime(null);
    return true;
  }

  public byte[] getDataInByteArray() throws SQLException, IOException
  {
    return readContent();
  }

  public InputStream getDataInStream() throws SQLException
  {
    return new ByteArrayInputStream(readContent());
  }

  public boolean getDataInFile(String fileName) throws SQLException, IOException
  {
    OutputStream out = new FileOutputStream(fileName);
    try
    {
      out.write(readContent());
    }
    finally
    {
      out.close();
    }
    return true;
  }

  /**
   * Reads the external source into the content and sets the properties from it.
   */
  public void importData(byte[][] ctx) throws SQLException
  {
    // The ctx argument is ignored in this stub, which reads the source from the JVM's own file
    // system or over HTTP; the real OrdImage passes ctx on to the database, which reads the source
    // on the server.
    writeContent(readSource());
    setLocal();
    setProperties();
  }

  /**
   * Reads the external source into the content and gives it the format, MIME type and
   * compression format named, for content whose properties cannot be read from its bytes.
   */
  public void importFrom(byte[][] ctx, String format, String mimeType, String compressionFormat)
    throws SQLException
  {
    // As in importData, ctx is ignored here and the source is read in this JVM, not by the
    // database server as in the real OrdImage.
    byte[] bytes = readSource();
    writeContent(bytes);
    setLocal();
    set_FileFormat(format);
    set_MimeType(mimeType);
    set_CompressionFormat(compressionFormat);
    set_ContentLength(Integer.valueOf(bytes.length));
    setUpdateTime(null);
  }

  /**
   * Writes the content to the external FILE source, converted first when format names another
   * file format than the content's; the MIME type and compression format follow from the format.
   */
  public void export(byte[][] ctx, String format, String mimeType, String compressionFormat)
    throws SQLException
  {
    // ctx is ignored, and the file is written on the file system of this JVM; the real OrdImage
    // has the database server export the content.
    OrdSource source = get_Source();
    if (!"FILE".equalsIgnoreCase(source.getSrctype()))
    {
      throw new SQLException("The image can only be exported to a FILE source, not to " +
                             source.getSrctype());
    }
    byte[] bytes = readContent();
    if (format != null && !format.equalsIgnoreCase(get_FileFormat()))
    {
      bytes = encode(decode(bytes).image, writerFormat(format));
    }
    try
    {
      OutputStream out =
        new FileOutputStream(new File(source.getSrclocation(), source.getSrcname()));
      try
      {
        out.write(bytes);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * Copies the content and the properties into dest.
   */
  public void copy(OrdImage dest) throws SQLException
  {
    dest.writeContent(readContent());
    dest.setLocal();
    dest.set_Height(get_Height());
    dest.set_Width(get_Width());
    dest.set_ContentLength(get_ContentLength());
    dest.set_FileFormat(get_FileFormat());
    dest.set_ContentFormat(get_ContentFormat());
    dest.set_CompressionFormat(get_CompressionFormat());
    dest.set_MimeType(get_MimeType());
    dest.setUpdateTime(null);
  }

  // ======================= properties =======================

  public int getHeight() throws SQLException
  {
    Integer height = get_Height();
    return (height != null) ? height.intValue() : 0;
  }

  public void setHeight(int height) throws SQLException
  {
    set_Height(Integer.valueOf(height));
  }

  public int getWidth() throws SQLException
  {
    Integer width = get_Width();
    return (width != null) ? width.intValue() : 0;
  }

  public void setWidth(int width) throws SQLException
  {
    set_Width(Integer.valueOf(width));
  }

  public int getContentLength() throws SQLException
  {
    Integer length = get_ContentLength();
    return (length != null) ? length.intValue() : 0;
  }

  public void setContentLength(int length) throws SQLException
  {
    set_ContentLength(Integer.valueOf(length));
  }

  public String getFormat() throws SQLException
  {
    return get_FileFormat();
  }

  public void setFormat(String format) throws SQLException
  {
    set_FileFormat(format);
  }

  public String getContentFormat() throws SQLException
  {
    return get_ContentFormat();
  }

  public void setContentFormat(String contentFormat) throws SQLException
  {
    set_ContentFormat(contentFormat);
  }

  public String getCompressionFormat() throws SQLException
  {
    return get_CompressionFormat();
  }

  public void setCompressionFormat(String compressionFormat) throws SQLException
  {
    set_CompressionFormat(compressionFormat);
  }

  public String getMimeType() throws SQLException
  {
    return get_MimeType();
  }

  public void setMimeType(String mimeType) throws SQLException
  {
    set_MimeType(mimeType);
  }

  /**
   * Reads the properties from the content; content that is no image of a readable format raises
   * a SQLException.
   */
  public void setProperties() throws SQLException
  {
    Object[] properties = readProperties(readContent());
    set_Height((Integer)properties[0]);
    set_Width((Integer)properties[1]);
    set_ContentLength((Integer)properties[2]);
    set_FileFormat((String)properties[3]);
    set_ContentFormat((String)properties[4]);
    set_CompressionFormat((String)properties[5]);
    set_MimeType((String)properties[6]);
    setUpdateTime(null);
  }

  /**
   * Sets the properties of content in a format that cannot be read (format OTHER) from a
   * description of key=value pairs: width, height, contentFormat and compressionFormat.
   */
  public void setProperties(String description) throws SQLException
  {
    Integer width = null;
    Integer height = null;
    String contentFormat = null;
    String compressionFormat = null;
    StringTokenizer tokens = new StringTokenizer(description);
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      int eq = token.indexOf('=');
      String key = (eq > 0) ? token.substring(0, eq) : token;
      String value = (eq > 0) ? token.substring(eq + 1) : "";
      if (key.equalsIgnoreCase("width"))
      {
        width = Integer.valueOf(toInt(key, value));
      }
      else if (key.equalsIgnoreCase("height"))
      {
        height = Integer.valueOf(toInt(key, value));
      }
      else if (key.equalsIgnoreCase("contentFormat"))
      {
        contentFormat = value;
      }
      else if (key.equalsIgnoreCase("compressionFormat"))
      {
        compressionFormat = value;
      }
      else
      {
        throw new SQLException("Unknown image property: " + token);
      }
    }
    if (width == null || height == null)
    {
      throw new SQLException("The image description needs width and height: " + description);
    }
    set_Width(width);
    set_Height(height);
    set_ContentLength(Integer.valueOf(readContent().length));
    set_FileFormat("OTHER");
    set_ContentFormat(contentFormat);
    set_CompressionFormat(compressionFormat);
    setUpdateTime(null);
  }

  /**
   * Whether the stored height, width, content length, file format, content format and compression
   * format are those read from the content.
   */
  public boolean checkProperties() throws SQLException
  {
    Object[] properties = readProperties(readContent());
    return properties[0].equals(get_Height()) && properties[1].equals(get_Width()) &&
           properties[2].equals(get_ContentLength()) && properties[3].equals(get_FileFormat()) &&
           properties[4].equals(get_ContentFormat()) && properties[5].equals(get_CompressionFormat());
  }

  // ======================= processing =======================

  /**
   * Carries out the commands on the image, writes the result back into the content and reads the
   * properties again.
   */
  public void process(String command) throws SQLException
  {
    // This stub decodes, transforms and encodes the image in this JVM with java.awt and ImageIO;
    // the real OrdImage passes the command to the database's ORDImage process method over the
    // connection.
    writeContent(processImage(command));
    setProperties();
  }

  /**
   * Carries out the commands on a copy of the image that goes into dest; this image stays.
   */
  public void processCopy(String command, OrdImage dest) throws SQLException
  {
    byte[] bytes = processImage(command);
    dest.writeContent(bytes);
    dest.setLocal();
    dest.setProperties();
  }

  /**
   * The commands, separated by blanks, each name=arguments with the arguments separated by
   * blanks: scale=f, fixedScale=w h, maxScale=w h (largest size within w x h, proportions kept),
   * cut=x y w h, rotate=degrees (clockwise), flip (upside down), mirror (left to right) and
   * fileFormat=f (the format written). An unknown command or a wrong argument raises a
   * SQLException.
   */
  private byte[] processImage(String command) throws SQLException
  {
    Decoded decoded = decode(readContent());
    BufferedImage image = decoded.image;
    String format = decoded.format;
    Iterator ops = parseCommand(command).iterator();
    while (ops.hasNext())
    {
      String[] op = (String[])ops.next();
      String name = op[0];
      int w = image.getWidth();
      int h = image.getHeight();
      if (name.equalsIgnoreCase("scale"))
      {
        checkArgs(op, 1);
        double f = toDouble(op, 1);
        image = scale(image, (int)Math.round(w * f), (int)Math.round(h * f));
      }
      else if (name.equalsIgnoreCase("fixedScale"))
      {
        checkArgs(op, 2);
        image = scale(image, (int)toDouble(op, 1), (int)toDouble(op, 2));
      }
      else if (name.equalsIgnoreCase("maxScale"))
      {
        checkArgs(op, 2);
        double f = Math.min(toDouble(op, 1) / w, toDouble(op, 2) / h);
        image = scale(image, (int)Math.round(w * f), (int)Math.round(h * f));
      }
      else if (name.equalsIgnoreCase("cut"))
      {
        checkArgs(op, 4);
        int x = (int)toDouble(op, 1);
        int y = (int)toDouble(op, 2);
        int cw = (int)toDouble(op, 3);
        int ch = (int)toDouble(op, 4);
        if (x < 0 || y < 0 || cw < 1 || ch < 1 || x + cw > w || y + ch > h)
        {
          throw new SQLException("The cut " + x + " " + y + " " + cw + " " + ch +
                                 " is not within the image of " + w + " x " + h);
        }
        image = transform(image, AffineTransform.getTranslateInstance(-x, -y), cw, ch, false);
      }
      else if (name.equalsIgnoreCase("rotate"))
      {
        checkArgs(op, 1);
        image = rotate(image, toDouble(op, 1));
      }
      else if (name.equalsIgnoreCase("flip"))
      {
        AffineTransform at = AffineTransform.getTranslateInstance(0, h);
        at.scale(1, -1);
        image = transform(image, at, w, h, false);
      }
      else if (name.equalsIgnoreCase("mirror"))
      {
        AffineTransform at = AffineTransform.getTranslateInstance(w, 0);
        at.scale(-1, 1);
        image = transform(image, at, w, h, false);
      }
      else if (name.equalsIgnoreCase("fileFormat"))
      {
        checkArgs(op, 1);
        // Here the format must be an ImageIO writer name such as png or jpeg, so the real
        // command's own format codes such as JFIF give an unknown-format SQLException in this
        // stub.
        format = writerFormat(op[1]);
      }
      else
      {
        throw new SQLException("Unknown image command: " + name);
      }
    }
    return encode(image, format);
  }

  /**
   * Each command as its name followed by its arguments. flip and mirror take none.
   */
  private static List parseCommand(String command) throws SQLException
  {
    List ops = new ArrayList();
    List current = null;
    StringTokenizer tokens = new StringTokenizer(command);
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      int eq = token.indexOf('=');
      if (eq > 0)
      {
        current = new ArrayList();
        current.add(token.substring(0, eq));
        if (eq + 1 < token.length())
        {
          current.add(token.substring(eq + 1));
        }
        ops.add(current);
      }
      else if (token.equalsIgnoreCase("flip") || token.equalsIgnoreCase("mirror"))
      {
        List op = new ArrayList();
        op.add(token);
        ops.add(op);
        current = null;
      }
      else if (current != null)
      {
        current.add(token);
      }
      else
      {
        throw new SQLException("Unknown image command: " + token);
      }
    }
    List result = new ArrayList();
    for (int i = 0; i < ops.size(); i++)
    {
      result.add(((List)ops.get(i)).toArray(new String[0]));
    }
    return result;
  }

  private static void checkArgs(String[] op, int count) throws SQLException
  {
    if (op.length != count + 1)
    {
      throw new SQLException("The image command " + op[0] + " takes " + count + " argument(s)");
    }
  }

  private static double toDouble(String[] op, int i) throws SQLException
  {
    try
    {
      double value = Double.parseDouble(op[i]);
      if (!op[0].equalsIgnoreCase("rotate") && !op[0].equalsIgnoreCase("cut") && value <= 0)
      {
        throw new SQLException("The image command " + op[0] + " needs a positive size: " + op[i]);
      }
      return value;
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("Not a number in the image command " + op[0] + ": " + op[i]);
    }
  }

  private static int toInt(String key, String value) throws SQLException
  {
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("Not a number for the image property " + key + ": " + value);
    }
  }

  private static BufferedImage scale(BufferedImage image, int w, int h)
  {
    w = Math.max(1, w);
    h = Math.max(1, h);
    AffineTransform at =
      AffineTransform.getScaleInstance((double)w / image.getWidth(), (double)h / image.getHeight());
    return transform(image, at, w, h, true);
  }

  /**
   * Turns by multiples of 90 degrees map the pixels exactly; other angles enlarge the image to hold
   * the turned one.
   */
  private static BufferedImage rotate(BufferedImage image, double degrees)
  {
    int w = image.getWidth();
    int h = image.getHeight();
    if (degrees % 90 == 0)
    {
      int quarters = (((int)(degrees / 90)) % 4 + 4) % 4;
      AffineTransform at = new AffineTransform();
      switch (quarters)
      {
        case 1:
          at.translate(h, 0);
          break;
        case 2:
          at.translate(w, h);
          break;
        case 3:
          at.translate(0, w);
          break;
        default:
          break;
      }
      at.quadrantRotate(quarters);
      return (quarters % 2 == 0) ? transform(image, at, w, h, false)
                                 : transform(image, at, h, w, false);
    }
    double r = Math.toRadians(degrees);
    double sin = Math.abs(Math.sin(r));
    double cos = Math.abs(Math.cos(r));
    int nw = (int)Math.round(w * cos + h * sin);
    int nh = (int)Math.round(h * cos + w * sin);
    AffineTransform at = AffineTransform.getTranslateInstance(nw / 2.0, nh / 2.0);
    at.rotate(r);
    at.translate(-w / 2.0, -h / 2.0);
    return transform(image, at, nw, nh, true);
  }

  /**
   * Draws image through at into a new image of w x h. Images with a palette or of a custom type
   * become RGB (with alpha where they had it).
   */
  private static BufferedImage transform(BufferedImage image, AffineTransform at, int w, int h,
                                         boolean interpolate)
  {
    int type = image.getType();
    if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_INDEXED ||
        type == BufferedImage.TYPE_BYTE_BINARY)
    {
      type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
                                              : BufferedImage.TYPE_INT_RGB;
    }
    BufferedImage result = new BufferedImage(w, h, type);
    Graphics2D g = result.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                       interpolate ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                                   : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    g.drawImage(image, at, null);
    g.dispose();
    return result;
  }

  /**
   * The ImageIO name of the format, which must have a writer.
   */
  private static String writerFormat(String format) throws SQLException
  {
    if (!ImageIO.getImageWritersByFormatName(format).hasNext())
    {
      throw new SQLException("Unknown image file format: " + format);
    }
    return format;
  }

  /**
   * Writes image in format. A format without alpha (JPEG, BMP) gets the image drawn on white.
   */
  private static byte[] encode(BufferedImage image, String format) throws SQLException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (!ImageIO.write(image, format, out))
      {
        BufferedImage rgb =
          new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
        g.dispose();
        out.reset();
        if (!ImageIO.write(rgb, format, out))
        {
          throw new SQLException("The image cannot be written as " + format);
        }
      }
      return out.toByteArray();
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  private static class Decoded
  {
    BufferedImage image;
    String format;
  }

  private static Decoded decode(byte[] bytes) throws SQLException
  {
    ImageReader reader = reader(bytes);
    try
    {
      Decoded decoded = new Decoded();
      decoded.format = reader.getFormatName();
      decoded.image = reader.read(0);
      return decoded;
    }
    catch (IOException e)
    {
      throw new SQLException("The image cannot be read: " + e.getMessage(), e);
    }
    finally
    {
      reader.dispose();
    }
  }

  /**
   * A reader set on the bytes; bytes of no readable image format raise a SQLException.
   */
  private static ImageReader reader(byte[] bytes) throws SQLException
  {
    try
    {
      ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
      Iterator readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext())
      {
        throw new SQLException("The content is not an image of a known format");
      }
      ImageReader reader = (ImageReader)readers.next();
      reader.setInput(in, true);
      return reader;
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * Height, width, content length, file format, content format, compression format and MIME type
   * of the image in bytes, read without decoding the pixels.
   */
  private static Object[] readProperties(byte[] bytes) throws SQLException
  {
    ImageReader reader = reader(bytes);
    try
    {
      ColorModel cm = reader.getImageTypes(0).next()
                        .getColorModel();
      String kind = (cm instanceof IndexColorModel) ? "LUT"
                  : (cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY) ? "GRAY"
                  : cm.hasAlpha() ? "RGBA" : "RGB";
      // The file format is ImageIO's format name in upper case, such as JPEG or PNG, where the
      // real setProperties stores the codes of the database's image type, such as JFIF; the
      // compression name likewise comes from ImageIO's standard metadata.
      return new Object[]
      {
        Integer.valueOf(reader.getHeight(0)),
        Integer.valueOf(reader.getWidth(0)),
        Integer.valueOf(bytes.length),
        reader.getFormatName().toUpperCase(),
        cm.getPixelSize() + "BIT" + kind,
        compressionFormat(reader.getImageMetadata(0)),
        reader.getOriginatingProvider().getMIMETypes()[0]
      };
    }
    catch (IOException e)
    {
      throw new SQLException("The image cannot be read: " + e.getMessage(), e);
    }
    finally
    {
      reader.dispose();
    }
  }

  /**
   * The compression type name of the standard image metadata, NONE without one.
   */
  private static String compressionFormat(IIOMetadata metadata)
  {
    if (metadata != null && metadata.isStandardMetadataFormatSupported())
    {
      Node root = metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (n.getNodeName().equals("Compression"))
        {
          for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          {
            if (c.getNodeName().equals("CompressionTypeName"))
            {
              return ((Element)c).getAttribute("value").toUpperCase();
            }
          }
        }
      }
    }
    return "NONE";
  }

  // ======================= content bytes =======================

  /**
   * The content's bytes, none without a content BLOB.
   */
  byte[] readContent() throws SQLException
  {
    BLOB content = getContentReadOnly();
    return (content != null) ? content.getBytes(1, (int)content.length()) : new byte[0];
  }

  /**
   * Replaces the content's bytes, in the content BLOB where there is one.
   */
  private void writeContent(byte[] bytes) throws SQLException
  {
    BLOB content = getContent();
    if (content == null)
    {
      setContent(new BLOB(bytes));
      return;
    }
    try
    {
      OutputStream out = content.setBinaryStream(1);
      out.write(bytes);
      out.close();
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * The bytes of the external source: a FILE (directory and file name) or an HTTP address (host
   * and path, and file name).
   */
  private byte[] readSource() throws SQLException
  {
    OrdSource source = get_Source();
    String type = source.getSrctype();
    try
    {
      InputStream in;
      if ("FILE".equalsIgnoreCase(type))
      {
        in = new FileInputStream(new File(source.getSrclocation(), source.getSrcname()));
      }
      else if ("HTTP".equalsIgnoreCase(type))
      {
        in = new URL("http://" + source.getSrclocation() + "/" + source.getSrcname()).openStream();
      }
      else
      {
        throw new SQLException("Unsupported image source type: " + type);
      }
      try
      {
        return in.readAllBytes();
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }
}
