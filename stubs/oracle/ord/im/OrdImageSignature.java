// Stand-in for the oracle.ord.im OrdImageSignature: a feature vector of an image's pixels, kept in
// the signature BLOB. generateSignature reduces the image to 64 x 64 pixels and takes a colour
// histogram (4 x 4 x 4 RGB bins), the average colour of each cell of a 4 x 4 grid (location), the
// average edge strength of each cell (texture) and a histogram of edge directions (shape).
// evaluateScore weighs the distances of these four parts (each from 0 to 1) by the weights
// "color=", "texture=", "shape=" and "location=" into a score from 0 (same) to 100; isSimilar
// gives 1 when the score is at most the threshold, else 0. toDatum gives the signature BLOB as a
// STRUCT of one attribute.
package oracle.ord.im;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import oracle.jdbc.driver.OracleConnection;
import oracle.jpub.runtime.MutableStruct;
import oracle.sql.BLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

public class OrdImageSignature extends OrdImageSignatureBase implements CustomDatum,
                                                                        CustomDatumFactory
{
  private static final int SIZE = 64;
  private static final int GRID = 4;
  private static final int COLOR_BINS = 64;
  private static final int LOCATION = GRID * GRID * 3;
  private static final int TEXTURE = GRID * GRID;
  private static final int SHAPE_BINS = 8;
  private static final int LENGTH = COLOR_BINS + LOCATION + TEXTURE + SHAPE_BINS;

  protected OracleConnection conn;

  public OrdImageSignature()
  {
  }

  /**
   * The signature of a STRUCT read from the database; a SQL NULL gives null.
   */
  public CustomDatum create(Datum d, int sqlType) throws SQLException
  {
    if (d == null)
    {
      return null;
    }
    OrdImageSignature signature = new OrdImageSignature();
    signature._struct = new MutableStruct((STRUCT)d, _sqlType, _factory);
    signature._ctx = new _Ctx(((STRUCT)d).getJavaSqlConnection());
    signature.conn = signature._ctx.getConnection();
    return signature;
  }

  public Datum toDatum(OracleConnection c) throws SQLException
  {
    return new STRUCT(null, c, new Object[] { getSignature() });
  }

  /**
   * Computes the feature vector of the image's content into the signature BLOB.
   */
  public void generateSignature(OrdImage image) throws SQLException
  {
    BufferedImage source;
    try
    {
      source = ImageIO.read(new ByteArrayInputStream(image.readContent()));
    }
    catch (IOException e)
    {
      throw new SQLException("The image cannot be read: " + e.getMessage(), e);
    }
    if (source == null)
    {
      throw new SQLException("The content is not an image of a known format");
    }
    byte[] bytes = toBytes(features(source));
    BLOB signature = getSignature();
    if (signature == null)
    {
      setSignature(new BLOB(bytes));
      return;
    }
    try
    {
      OutputStream out = signature.setBinaryStream(1);
      out.write(bytes);
      out.close();
    }
    catch (IOException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }

  /**
   * The weighted distance of the two signatures, from 0 (same) to 100.
   */
  public static float evaluateScore(OrdImageSignature sig1, OrdImageSignature sig2,
                                    String weights) throws SQLException
  {
    float[] w = parseWeights(weights);
    float[] f1 = sig1.readFeatures();
    float[] f2 = sig2.readFeatures();
    float[] d =
    {
      halfL1(f1, f2, 0, COLOR_BINS),
      relativeL1(f1, f2, COLOR_BINS + LOCATION, TEXTURE),
      halfL1(f1, f2, COLOR_BINS + LOCATION + TEXTURE, SHAPE_BINS),
      meanL1(f1, f2, COLOR_BINS, LOCATION)
    };
    float sum = 0;
    float weightSum = 0;
    for (int i = 0; i < 4; i++)
    {
      sum += w[i] * d[i];
      weightSum += w[i];
    }
    return 100 * sum / weightSum;
  }

  /**
   * 1 when the score of the two signatures is at most threshold, else 0.
   */
  public static int isSimilar(OrdImageSignature sig1, OrdImageSignature sig2, String weights,
                              float threshold) throws SQLException
  {
    return (evaluateScore(sig1, sig2, weights) <= threshold) ? 1 : 0;
  }

  /**
   * The weights of color, texture, shape and location, in that order; those not named are 0.
   */
  private static float[] parseWeights(String weights) throws SQLException
  {
    String[] names = { "color", "texture", "shape", "location" };
    float[] w = new float[4];
    float sum = 0;
    StringTokenizer tokens = new StringTokenizer(weights);
    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();
      int eq = token.indexOf('=');
      int i = 0;
      while (i < 4 && (eq < 0 || !names[i].equalsIgnoreCase(token.substring(0, eq))))
      {
        i++;
      }
      if (i == 4)
      {
        throw new SQLException("Unknown signature weight: " + token);
      }
      try
      {
        w[i] = Float.parseFloat(token.substring(eq + 1));
      }
      catch (NumberFormatException e)
      {
        throw new SQLException("Not a number for the signature weight: " + token);
      }
      if (w[i] < 0)
      {
        throw new SQLException("A signature weight cannot be negative: " + token);
      }
      sum += w[i];
    }
    if (sum == 0)
    {
      throw new SQLException("At least one signature weight must be above 0: " + weights);
    }
    return w;
  }

  /**
   * Half the sum of the absolute differences, from 0 to 1 for two histograms.
   */
  private static float halfL1(float[] f1, float[] f2, int from, int count)
  {
    float sum = 0;
    for (int i = from; i < from + count; i++)
    {
      sum += Math.abs(f1[i] - f2[i]);
    }
    return sum / 2;
  }

  /**
   * The mean of the absolute differences, from 0 to 1 for values from 0 to 1.
   */
  private static float meanL1(float[] f1, float[] f2, int from, int count)
  {
    return halfL1(f1, f2, from, count) * 2 / count;
  }

  /**
   * The sum of the absolute differences over the sum of the values, from 0 to 1; 0 when both are
   * all 0.
   */
  private static float relativeL1(float[] f1, float[] f2, int from, int count)
  {
    float diff = 0;
    float total = 0;
    for (int i = from; i < from + count; i++)
    {
      diff += Math.abs(f1[i] - f2[i]);
      total += f1[i] + f2[i];
    }
    return (total > 0) ? diff / total : 0;
  }

  /**
   * The colour histogram, the grid's average colours, the grid's edge strengths and the edge
   * direction histogram, all from 0 to 1.
   */
  private static float[] features(BufferedImage source)
  {
    BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                       RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.drawImage(source, 0, 0, SIZE, SIZE, java.awt.Color.WHITE, null);
    g.dispose();

    float[] f = new float[LENGTH];
    float[][] lum = new float[SIZE][SIZE];
    int cell = SIZE / GRID;
    float pixels = SIZE * SIZE;
    float cellPixels = cell * cell;
    for (int y = 0; y < SIZE; y++)
    {
      for (int x = 0; x < SIZE; x++)
      {
        int rgb = image.getRGB(x, y);
        int r = (rgb >> 16) & 0xff;
        int gr = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        f[((r >> 6) << 4) | ((gr >> 6) << 2) | (b >> 6)] += 1 / pixels;
        int c = COLOR_BINS + ((y / cell) * GRID + x / cell) * 3;
        f[c] += r / 255f / cellPixels;
        f[c + 1] += gr / 255f / cellPixels;
        f[c + 2] += b / 255f / cellPixels;
        lum[y][x] = (0.299f * r + 0.587f * gr + 0.114f * b) / 255;
      }
    }
    float directions = 0;
    int texture = COLOR_BINS + LOCATION;
    int shape = texture + TEXTURE;
    for (int y = 0; y < SIZE; y++)
    {
      for (int x = 0; x < SIZE; x++)
      {
        float gx = lum[y][Math.min(x + 1, SIZE - 1)] - lum[y][Math.max(x - 1, 0)];
        float gy = lum[Math.min(y + 1, SIZE - 1)][x] - lum[Math.max(y - 1, 0)][x];
        float magnitude = (float)Math.sqrt(gx * gx + gy * gy) / (float)Math.sqrt(2);
        f[texture + (y / cell) * GRID + x / cell] += magnitude / cellPixels;
        if (magnitude > 0)
        {
          double angle = Math.atan2(gy, gx);
          if (angle < 0)
          {
            angle += Math.PI;
          }
          int bin = Math.min((int)(angle / Math.PI * SHAPE_BINS), SHAPE_BINS - 1);
          f[shape + bin] += magnitude;
          directions += magnitude;
        }
      }
    }
    for (int i = shape; i < shape + SHAPE_BINS && directions > 0; i++)
    {
      f[i] /= directions;
    }
    return f;
  }

  private static byte[] toBytes(float[] features)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(features.length);
      for (int i = 0; i < features.length; i++)
      {
        out.writeFloat(features[i]);
      }
      out.close();
      return bytes.toByteArray();
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The feature vector of the signature BLOB; a signature not generated raises a SQLException.
   */
  private float[] readFeatures() throws SQLException
  {
    BLOB signature = getSignature();
    if (signature == null || signature.length() == 0)
    {
      throw new SQLException("The image signature has not been generated");
    }
    try
    {
      DataInputStream in =
        new DataInputStream(new ByteArrayInputStream(signature.getBytes(1, (int)signature.length())));
      float[] features = new float[in.readInt()];
      for (int i = 0; i < features.length; i++)
      {
        features[i] = in.readFloat();
      }
      return features;
    }
    catch (IOException e)
    {
      throw new SQLException("The image signature cannot be read: " + e.getMessage(), e);
    }
  }
}
