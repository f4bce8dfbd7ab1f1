/*
 * Checks the rules under the game's jobs: sprite frame animation in three modes with a frame
 * delay, overlap of hitboxes that only touch, how the digit strip draws a number, and the
 * session's save and load. The animate helper records the frame after each advance. The save and
 * load tests start a bare session with newSession and pass no host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that the jobs rest on: sprite animation and overlap, the digit strip, and the session's
 * save and load.
 */
public class RulesTest
{
  /**
   * The frames after each call, with a star where a cycle ends.
   */
  static String animate( int mode, int delay, int calls )
  {
    Sprite sprite = new Sprite( 0 );
    sprite.configure( mode, 0, 256, 256, 3, 0, delay );
    StringBuffer frames = new StringBuffer();
    for ( int i = 0; i < calls; i++ )
    {
      // The frame is read after each advance. With delay 2 it moves only every second call, so the
      // last case reads 0 1 1 2.
      boolean ended = sprite.advanceFrame();
      frames.append( sprite.frame ).append( ended ? "* " : " " );
    }
    return frames.toString().trim();
  }

  @Test
  public void animationWrapsHoldsTheLastFrameOrTurnsBack()
  {
    // Mode 0 wraps from frame 2 to 0. Mode 1 holds frame 2 and reports an end at every later call.
    // Mode 2 turns back at each end.
    assertEquals( "1 2 0* 1", animate( 0, 1, 4 ) );
    assertEquals( "1 2 2* 2*", animate( 1, 1, 4 ) );
    assertEquals( "1 2* 1 0* 1", animate( 2, 1, 5 ) );
    assertEquals( "0 1 1 2", animate( 0, 2, 4 ) );
  }

  @Test
  public void spritesThatOnlyTouchOverlap()
  {
    Sprite a = new Sprite( 0 );
    Sprite b = new Sprite( 0 );
    // Positions and sizes are in 8.8 fixed point, as the drawing code shifts them by 8, so 2048 is
    // 8 pixels.
    a.configure( 0, 1, 2048, 2048, 1, 0, 1 );
    b.configure( 0, 1, 2048, 2048, 1, 0, 1 );
    a.setHitbox( 0, 0, 2048, 2048 );
    b.setHitbox( 0, 0, 2048, 2048 );
    // b's corner sits exactly on a's far corner, which counts as overlap both ways; one unit
    // further right it no longer does.
    b.setPosition( 2048, 2048 );
    assertTrue( a.overlaps( b ) );
    assertTrue( b.overlaps( a ) );
    b.setPosition( 2049, 0 );
    assertFalse( a.overlaps( b ) );
  }

  @Test
  public void digitsShowTheLowestDigitsAndNothingForANegativeValue() throws IOException
  {
    JobsTest.phone();
    TiledImage digits = new TiledImage( Image.createImage( "/digits.png" ), 10 );
    Image image = Image.createImage( 18, 9 );
    Graphics g = image.getGraphics();
    g.setColor( 0xff0000 );
    g.fillRect( 0, 0, 18, 9 );
    // Only the three lowest digits of 1234 are drawn, in tiles 6 pixels wide, so x = 3, 9 and 15
    // fall on 2, 3 and 4. The clip is left at the full image width.
    digits.drawTiled( g, 0, 0, 3, 1234, 10 );
    assertEquals( 0x191919 * 2, JobsTest.pixel( image, 3, 4 ) );
    assertEquals( 0x191919 * 3, JobsTest.pixel( image, 9, 4 ) );
    assertEquals( 0x191919 * 4, JobsTest.pixel( image, 15, 4 ) );
    assertEquals( 18, g.getClipWidth() );

    g.fillRect( 0, 0, 18, 9 );
    // A negative value draws no tile, so the red fill stays.
    digits.drawTiled( g, 0, 0, 3, -1, 10 );
    assertEquals( 0xff0000, JobsTest.pixel( image, 3, 4 ) );
  }

  /**
   * A started session, as startApp starts it before init or load.
   */
  static WildBallsGame newSession()
  {
    WildBallsGame game = new WildBallsGame();
    game.start();
    return game;
  }

  @Test
  public void loadSkipsAComponentTheSessionLacksUnlessItsFlagTwoIsSet() throws IOException
  {
    Component[] components = { new Component() };
    WildBallsGame game = newSession();
    game.init( 176, 208, 1, components, null, null );
    components[ 0 ].score = 40;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    game.save( new DataOutputStream( bytes ) );
    byte[] saved = bytes.toByteArray();

    Component other = new Component();
    // Type 7 differs from the saved component's type 0, so load skips that data: the level and
    // lives still come back, and other's score stays 0.
    other.type = 7;
    game = newSession();
    game.load( new DataInputStream( new ByteArrayInputStream( saved ) ), new Component[] { other }, null );
    assertEquals( 2, game.getState() );
    assertEquals( 1, game.getLevel() );
    assertEquals( 3, game.lives );
    assertEquals( 0, other.score );

    // The flags byte follows the 11 bytes of the header and the type byte.
    saved[ 12 ] = 3;
    // With flag 2 set, the unmatched component makes load fail with an IOException instead of
    // being skipped.
    try
    {
      newSession().load( new DataInputStream( new ByteArrayInputStream( saved ) ), new Component[] { other }, null );
      fail();
    }
    catch ( IOException e )
    {
    }
  }

  @Test
  public void saveIsRefusedOutsidePlay()
  {
    WildBallsGame game = newSession();
    game.init( 176, 208, 0, new Component[] { new Component() }, null, null );
    // State 5 is the pause that pauseApp sets, and save throws rather than write in it.
    game.setState( 5 );
    try
    {
      game.save( new DataOutputStream( new ByteArrayOutputStream() ) );
      fail();
    }
    catch ( IOException e )
    {
    }
  }
}
