/*
 * Inserts three photo rows, each with a PNG drawn in memory and an empty signature, generates each
 * signature from its row's image in a second module, and compares the saved signatures in a third.
 * Each reconnect removes the module, so every step reads what the previous commit stored. Two
 * pictures differ only by a small red mark and the third is unrelated, so the scores and the
 * similarity check must tell the near match from the far one.
 */
package oracle.ord.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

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
 * Image signatures of the photo model (oracle/ord/im/testmodel), generated from the images of their
 * rows and saved with them.
 */
public class OrdImageSignatureDomainTest
{
  /**
   * Passed to every score and similarity call; the four weights add up to 1.0 (0.5 + 0.2 + 0.2 +
   * 0.1).
   */
  private static final String WEIGHTS = "color=0.5 texture=0.2 shape=0.2 location=0.1";

  private ApplicationModule mAM;

  @Before
  public void setUp()
  {
    mAM = Configuration.createRootApplicationModule("oracle.ord.im.testmodel.PhotoModule",
                                                    "PhotoModuleLocal");
  }

  @After
  public void tearDown()
  {
    Configuration.releaseRootApplicationModule(mAM, false);
  }

  /**
   * A blue disc on white, with a small red square when marked; or yellow stripes on black.
   */
  private static byte[] picture(boolean stripes, boolean marked) throws Exception
  {
    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(stripes ? Color.BLACK : Color.WHITE);
    g.fillRect(0, 0, 64, 48);
    g.setColor(stripes ? Color.YELLOW : Color.BLUE);
    if (stripes)
    {
      // Eight yellow stripes 4 pixels wide at x = 0, 8, ..., 56, covering half of the 64-pixel
      // width; otherwise a 32 by 24 disc sits in the centre.
      for (int x = 0; x < 64; x += 8)
        g.fillRect(x, 0, 4, 48);
    }
    else
      g.fillOval(16, 12, 32, 24);
    // The mark is a 4 by 4 square near the top-left corner, small beside the 64 by 48 frame.
    if (marked)
    {
      g.setColor(Color.RED);
      g.fillRect(2, 2, 4, 4);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private Row find(int id)
  {
    return mAM.findViewObject("Photos").findByKey(new Key(new Object[] { new Number(id) }), 1)[0];
  }

  private OrdImageSignatureDomain signature(int id)
  {
    return (OrdImageSignatureDomain)find(id).getAttribute("Signature");
  }

  private void reconnect()
  {
    // Removing the module on release makes the next one read the rows and their domains from the
    // database.
    Configuration.releaseRootApplicationModule(mAM, true);
    mAM = Configuration.createRootApplicationModule("oracle.ord.im.testmodel.PhotoModule",
                                                    "PhotoModuleLocal");
  }

  @Test
  public void signaturesAreGeneratedSavedAndCompared() throws Exception
  {
    ViewObject photos = mAM.findViewObject("Photos");
    byte[][] pictures = { picture(false, false), picture(false, true), picture(true, false) };
    for (int i = 0; i < pictures.length; i++)
    {
      Row row = photos.createRow();
      // Ids 21, 22 and 23 hold the plain disc, the marked disc and the stripes.
      row.setAttribute("PhotoId", new Number(21 + i));
      row.setAttribute("Image", new OrdImageDomain(pictures[i]));
      row.setAttribute("Signature", new OrdImageSignatureDomain());
      photos.insertRow(row);
    }
    mAM.getTransaction().commit();

    reconnect();
    for (int id = 21; id <= 23; id++)
      signature(id).generateSignature((OrdImageDomain)find(id).getAttribute("Image"));
    mAM.getTransaction().commit();

    reconnect();
    OrdImageSignatureDomain disc = signature(21);
    float same = OrdImageSignatureDomain.evaluateScore(disc, signature(21), WEIGHTS);
    float marked = OrdImageSignatureDomain.evaluateScore(disc, signature(22), WEIGHTS);
    float stripes = OrdImageSignatureDomain.evaluateScore(disc, signature(23), WEIGHTS);
    // A signature scored against itself gives exactly 0, so lower means closer: the marked disc
    // must score above 0 and below 10, the stripes above 30.
    assertEquals(0f, same, 0f);
    assertTrue(marked + " " + stripes, marked > 0 && marked < 10 && stripes > 30);
    // With threshold 10, isSimilar gives 1 for the marked disc, scoring below 10, and 0 for the
    // stripes, scoring above 30.
    assertEquals(1, OrdImageSignatureDomain.isSimilar(disc, signature(22), WEIGHTS, 10));
    assertEquals(0, OrdImageSignatureDomain.isSimilar(disc, signature(23), WEIGHTS, 10));
  }
}
