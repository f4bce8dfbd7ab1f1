import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * The jobs of the game, played through startup as the phone starts it, its thread ticks it and its
 * canvas and commands drive it.
 */
public class JobsTest
{
  /**
   * MicroEmulator's phone without a window and without a MIDlet of its own: the display, images
   * and a record store in memory.
   */
  @BeforeClass
  public static void phone()
  {
    // The emulator is started once per run. RulesTest also calls this before it loads images.
    if ( DeviceFactory.getDevice() == null )
    {
      Headless.main( new String[ 0 ] );
    }
  }

  /**
   * A startup that also keeps the event codes that the game gives it, before it plays their tones:
   * the tests check the codes of the events they play.
   */
  static class Host extends startup
  {
    StringBuffer codes = new StringBuffer();

    public void setState( int code )
    {
      codes.append( code );
      super.setState( code );
    }
  }

  static Host play( int level )
  {
    Host host = new Host();
    // There is no canvas and no thread here: the tests call step themselves on a 176 by 208 field.
    host.newGame( 176, 208, level );
    return host;
  }

  static void steps( startup host, int count )
  {
    for ( int i = 0; i < count; i++ )
    {
      host.step();
    }
  }

  static int pixel( Image image, int x, int y )
  {
    int[] rgb = new int[ 1 ];
    image.getRGB( rgb, 0, 1, x, y, 1, 1 );
    return rgb[ 0 ] & 0xffffff;
  }

  // The tests that start a startup as the phone does hold its game, so that its thread waits.

  /**
   * Starts a startup as the phone does, and stops its thread at once.
   */
  static startup startAndStop()
  {
    startup host = new startup();
    // Holding the lock keeps the thread that startApp starts blocked in step. After stop, it sees
    // state 0 and ends.
    synchronized ( host.game )
    {
      host.startApp();
      host.game.stop();
    }
    return host;
  }

  @Test
  public void theStartShowsFiveBallsAlongTheTopAndThePlayerWaiting()
  {
    startup host = startAndStop();
    WildBallsGame game = host.game;
    for ( int i = 0; i < WildBallsGame.NUMSPRITES; i++ )
    {
      assertEquals( i < 5, game.sprites[ i ].active );
    }
    for ( int i = 0; i < 5; i++ )
    {
      assertEquals( WildBallsGame.SPRITE_SMALLBALL, game.sprites[ i ].type );
      // The small balls are 26 pixels apart from x 10, so the fifth is at 114 pixels, 29184.
      assertEquals( ( 10 + 26 * i ) << 8, game.sprites[ i ].x );
      assertEquals( 10 << 8, game.sprites[ i ].y );
    }
    assertEquals( WildBallsGame.SPRITE_PLAYERWAITING, game.player.type );
    assertEquals( ( host.screen.getWidth() / 2 ) << 8, game.player.x );
    // 4864 and 2048 are 19 and 8 pixels, so on a 208-pixel screen the player waits at 181.
    assertEquals( ( host.screen.getHeight() << 8 ) - 4864 - 2048, game.player.y );
    assertEquals( 0, host.components[ 0 ].score );
    assertEquals( 4, game.lives );
  }

  @Test
  public void leftAndRightMoveTheWaitingPlayerAndFireSendsItUp()
  {
    startup host = new startup();
    synchronized ( host.game )
    {
      host.startApp();
      startup.Screen screen = host.screen;
      Sprite player = host.game.player;
      int x = player.x;
      int y = player.y;
      screen.keyPressed( screen.getKeyCode( Canvas.RIGHT ) );
      host.step();
      // One step moves the waiting player twice 896, which is seven pixels.
      assertEquals( x + 2 * 896, player.x );
      steps( host, 20 );
      // Twenty more steps reach the right edge, where the player stops 12 pixels short.
      assertEquals( ( screen.getWidth() - 12 ) << 8, player.x );
      screen.keyReleased( screen.getKeyCode( Canvas.RIGHT ) );
      screen.keyPressed( screen.getKeyCode( Canvas.LEFT ) );
      steps( host, 50 );
      assertEquals( 12 << 8, player.x );
      // Left and right never change the waiting player's height.
      assertEquals( y, player.y );

      screen.keyReleased( screen.getKeyCode( Canvas.LEFT ) );
      screen.keyPressed( screen.getKeyCode( Canvas.FIRE ) );
      // Left was released first, so fire is the only bit held.
      assertEquals( 0x10, host.components[ 0 ].keys );
      host.step();
      assertEquals( WildBallsGame.SPRITE_PLAYERRUNNING, player.type );
      // Running, the player goes up 896 a step, which is three and a half pixels.
      assertEquals( y - 896, player.y );
      host.game.stop();
    }
  }

  @Test
  public void eachActiveSpriteIsDrawnFromItsStripWithTheScoreAndLives()
  {
    startup host = startAndStop();
    WildBallsGame game = host.game;
    game.sprites[ 1 ].active = false;
    game.ball.active = true;
    game.ball.kind = 2;
    game.ball.setPosition( 100 << 8, 80 << 8 );
    host.components[ 0 ].score = 30;
    Image image = Image.createImage( host.screen.getWidth(), host.screen.getHeight() );
    host.screen.paint( image.getGraphics() );
    assertEquals( 0xf0f0f0, pixel( image, 10, 10 ) );
    // The second ball would sit at x 36 (10 + 26); inactive, its place shows the background.
    assertEquals( 0x203070, pixel( image, 36, 10 ) );
    assertEquals( 0x30c030, pixel( image, game.player.x >> 8, game.player.y >> 8 ) );
    assertEquals( 0x40ff40, pixel( image, 100, 80 ) );
    // The score's six digits at the bottom left, from a strip whose tile d is grey 25 * d.
    int y = image.getHeight() - 6;
    // Score 30 reads 000030. The fifth tile, at 2 + 6 * 4, is 3 and is sampled at its middle
    // column; the sixth is 0, black.
    assertEquals( 0x191919 * 3, pixel( image, 2 + 6 * 4 + 3, y ) );
    assertEquals( 0, pixel( image, 2 + 6 * 5 + 3, y ) );
    // The lives digit at the right edge shows four.
    assertEquals( 0x191919 * 4, pixel( image, image.getWidth() - 5, y ) );
  }

  @Test
  public void theBallIsLaunchedAfterTheCooldownAndTurnedByARunningPlayer()
  {
    Host host = play( 0 );
    WildBallsGame game = host.game;
    // Level 0 has a cooldown of 10. Eleven steps leave the ball idle, and the twelfth launches it
    // with code 2.
    steps( host, 11 );
    assertFalse( game.ball.active );
    host.step();
    assertTrue( game.ball.active );
    assertEquals( "2", host.codes.toString() );

    host.components[ 0 ].keys = 0x10;
    host.step();
    // The ball is ten pixels above the player, so the next step brings them together.
    game.ball.setPosition( game.player.x, game.player.y - ( 10 << 8 ) );
    int angle = game.ball.angle;
    host.step();
    assertEquals( WildBallsGame.SPRITE_PLAYERSHOOTING, game.player.type );
    assertTrue( angle != game.ball.angle );
    // Code 3 comes when the running player turns the ball.
    assertEquals( '3', host.codes.charAt( host.codes.length() - 1 ) );

    // Shot away, the player leaves the field and comes back to the start.
    host.components[ 0 ].keys = 0;
    // Bounded at 100 steps, so a player that never comes back still ends the loop.
    for ( int i = 0; i < 100 && game.player.type != WildBallsGame.SPRITE_PLAYERWAITING; i++ )
    {
      host.step();
    }
    assertEquals( WildBallsGame.SPRITE_PLAYERWAITING, game.player.type );
    // 88 is half of 176.
    assertEquals( 88 << 8, game.player.x );
    assertEquals( 181 << 8, game.player.y );
  }

  /**
   * Puts the player on the first small ball, which explodes, and plays until the explosion is
   * over.
   */
  static void explodeFirstBall( startup host )
  {
    Sprite ball = host.game.sprites[ 0 ];
    host.game.player.setPosition( ball.x, ball.y );
    host.step();
    assertEquals( WildBallsGame.SPRITE_BALLEXPLODING, ball.type );
    // Eight steps see the explosion through.
    steps( host, 8 );
  }

  @Test
  public void aSmallBallHitScoresTenTimesTheLevelFactor()
  {
    for ( int level = 0; level < 3; level++ )
    {
      Host host = play( level );
      explodeFirstBall( host );
      assertEquals( 10 * ( level + 1 ), host.components[ 0 ].score );
      assertFalse( host.game.sprites[ 0 ].active );
      // Codes 0 and 1, in that order, for one small ball.
      assertEquals( "01", host.codes.toString() );
    }
  }

  @Test
  public void everyFifthExplosionBringsASpinningSetPointsAndALifeUpToFour()
  {
    Host host = play( 1 );
    // Four hits already, so this is the fifth.
    host.game.hitCount = 4;
    explodeFirstBall( host );
    for ( int i = 0; i < 5; i++ )
    {
      assertEquals( WildBallsGame.SPRITE_BALLSPINNING, host.game.sprites[ i ].type );
      assertEquals( ( 10 + 26 * i ) << 8, host.game.sprites[ i ].x );
    }
    // 20 for the ball at level 1 and 200 for the spinning set, while lives go from 3 to 4.
    assertEquals( 20 + 200, host.components[ 0 ].score );
    assertEquals( 4, host.game.lives );
    assertEquals( "016", host.codes.toString() );

    host = play( 0 );
    // The tenth explosion at level 0 gives 10 + 100, and lives already at four stay there.
    host.game.hitCount = 9;
    explodeFirstBall( host );
    assertEquals( 110, host.components[ 0 ].score );
    assertEquals( 4, host.game.lives );
  }

  /**
   * Runs the player up to the bar, and plays until it has lost a life.
   */
  static void runIntoTheBar( Host host )
  {
    int lives = host.game.lives;
    host.components[ 0 ].keys = 0x10;
    // Bounded, so a player that never reaches the bar still ends the loop.
    for ( int i = 0; i < 100 && host.game.lives == lives; i++ )
    {
      host.step();
    }
    assertEquals( lives - 1, host.game.lives );
  }

  @Test
  public void touchingTheBarLosesALifeAndTheLastLifeEndsTheGame()
  {
    Host host = play( 2 );
    WildBallsGame game = host.game;
    // Keeps the flying ball off the field.
    game.cooldown = 1000;
    runIntoTheBar( host );
    // The regex folds each run of one code into one, so "55544447" reads "547".
    assertEquals( "547", host.codes.toString().replaceAll( "(.)\\1+", "$1" ) );
    assertEquals( 2, game.getState() );
    assertEquals( WildBallsGame.SPRITE_NULL, game.player.type );
    // The player is back at the start height, 181, with type SPRITE_NULL.
    assertEquals( 181 << 8, game.player.y );
    // The fire key still held is dropped.
    assertEquals( 0, host.components[ 0 ].keys );

    runIntoTheBar( host );
    assertEquals( 4, game.getState() );
    int ticks = game.ticks;
    host.step();
    // After game over, a step leaves ticks unchanged.
    assertEquals( ticks, game.ticks );

    // A new difficulty after the game is over starts the components again.
    host.components[ 0 ].score = 50;
    assertTrue( game.setDifficulty( 1 ) );
    assertEquals( 0, host.components[ 0 ].score );
  }

  @Test
  public void eachLevelCommandStartsANewGame()
  {
    int[] lives = { 4, 3, 2 };
    // Cooldowns are counted in steps, and speeds are the milliseconds between steps.
    int[] cooldowns = { 10, 20, 30 };
    int[] speeds = { 100, 90, 80 };
    Host host = play( 0 );
    for ( int i = 0; i < 3; i++ )
    {
      // Set before each command, so the check shows that the new game zeroes it.
      host.components[ 0 ].score = 50;
      host.commandAction( host.levels[ i ], null );
      assertEquals( 2, host.game.getState() );
      assertEquals( i, host.game.getLevel() );
      assertEquals( lives[ i ], host.game.lives );
      assertEquals( cooldowns[ i ], host.game.cooldown );
      assertEquals( speeds[ i ], host.game.getSpeedLimit() );
      assertEquals( 0, host.components[ 0 ].score );
    }
  }

  @Test
  public void aGameLeftWhilePlayingComesBackOnceAtTheNextStart() throws Exception
  {
    startup first = new startup();
    synchronized ( first.game )
    {
      first.startApp();
      first.commandAction( first.levels[ 1 ], null );
      explodeFirstBall( first );
      first.commandAction( first.exit, null );
      assertEquals( 0, first.game.getState() );
    }
    // The record store name that getGameName gives.
    RecordStore store = RecordStore.openRecordStore( "WILDBALLS", false );
    byte[] kept = store.getRecord( 1 );
    store.closeRecordStore();
    // The record is exactly getSaveSize bytes.
    assertEquals( first.game.getSaveSize(), kept.length );

    startup second = new startup();
    synchronized ( second.game )
    {
      second.startApp();
      assertEquals( 2, second.game.getState() );
      // One small ball at level 1 scored 20, and level 1 starts with 3 lives.
      assertEquals( 20, second.components[ 0 ].score );
      assertEquals( 1, second.game.getLevel() );
      assertEquals( 3, second.game.lives );
      // Saved again, the restored game gives the same bytes: ticks, sprites and all.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      second.game.save( new DataOutputStream( bytes ) );
      assertArrayEquals( kept, bytes.toByteArray() );
      second.game.stop();
    }

    // The second start deleted the store, so the third finds none and starts level 0.
    startup third = startAndStop();
    assertEquals( 0, third.components[ 0 ].score );
    assertEquals( 0, third.game.getLevel() );

    // A record that does not load is dropped, and a new game starts.
    store = RecordStore.openRecordStore( "WILDBALLS", true );
    // Only the first 20 bytes, too few to load.
    store.addRecord( kept, 0, 20 );
    store.closeRecordStore();
    startup fourth = startAndStop();
    assertEquals( 0, fourth.game.getLevel() );
    assertEquals( 4, fourth.game.lives );
    // listRecordStores gives null when no record store is left, so the short record was deleted.
    assertEquals( null, RecordStore.listRecordStores() );
  }

  @Test
  public void aPauseHoldsTheGameAndTheReturnBringsThePlayerBack()
  {
    startup host = new startup();
    synchronized ( host.game )
    {
      host.startApp();
      WildBallsGame game = host.game;
      host.components[ 0 ].keys = 0x10;
      // Fire sends the player up before the pause.
      host.step();
      host.pauseApp();
      assertEquals( 5, game.getState() );
      int ticks = game.ticks;
      host.step();
      // While paused, a step ticks no more.
      assertEquals( ticks, game.ticks );

      host.startApp();
      assertEquals( 2, game.getState() );
      assertEquals( WildBallsGame.SPRITE_NULL, game.player.type );
      // The return puts the player back at the start height.
      assertEquals( ( host.screen.getHeight() << 8 ) - 4864 - 2048, game.player.y );

      // After abort has released the sprites, resume leaves the session as it is.
      game.abort();
      game.resume();
      // With the sprites released, the state stays 1.
      assertEquals( 1, game.getState() );
      game.stop();
    }
  }
}
