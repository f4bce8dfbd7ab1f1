import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet that the phone starts, and the host of the game: it runs the session on a thread of
 * its own, draws it on a canvas, hands it the keys and plays a tone for each event code it gives.
 */
public class startup extends MIDlet implements Runnable, CommandListener
{
  public WildBallsGame game = new WildBallsGame();
  /**
   * The player's component is always at index 0, since the canvas keys and the score display use
   * components[0].
   */
  public Component[] components = { new Component() };

  // The priority of a Level command is its number, one above the game's level.
  public Command[] levels = { new Command( "Level 1", Command.SCREEN, 1 ), new Command( "Level 2", Command.SCREEN, 2 ), new Command( "Level 3", Command.SCREEN, 3 ) };
  public Command exit = new Command( "Exit", Command.EXIT, 1 );

  Screen screen;
  private TiledImage[] strips;
  private TiledImage ballStrip, digits;

  protected void startApp()
  {
    // Only the first startApp builds the images, canvas and thread. A later call comes after
    // pauseApp and must not start a second thread.
    if ( screen != null )
    {
      // Back from a pause.
      synchronized ( game )
      {
        // Only a pause (state 5) is resumed; a game over (4) stays over.
        if ( game.getState() == 5 )
        {
          game.resume();
        }
      }
      return;
    }
    try
    {
      // One strip per sprite type, a tile for each of its frames.
      strips = new TiledImage[ 9 ];
      for ( int i = 0; i < strips.length; i++ )
      {
        // spriteTable holds eight ints per sprite type, and the one at index 4 is taken as the
        // tile count of that type's strip.
        strips[ i ] = new TiledImage( Image.createImage( "/sprite" + i + ".png" ), WildBallsGame.spriteTable[ ( i << 3 ) + 4 ] );
      }
      ballStrip = new TiledImage( Image.createImage( "/ball.png" ), 4 );
      digits = new TiledImage( Image.createImage( "/digits.png" ), 10 );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
    screen = new Screen();
    for ( int i = 0; i < levels.length; i++ )
    {
      screen.addCommand( levels[ i ] );
    }
    screen.addCommand( exit );
    screen.setCommandListener( this );

    // restore and newGame both act on the started session.
    game.start();
    if ( !restore() )
    {
      newGame( screen.getWidth(), screen.getHeight(), 0 );
    }
    Display.getDisplay( this ).setCurrent( screen );
    // The thread runs until the session's state is 0, which stop sets.
    new Thread( this ).start();
  }

  protected void pauseApp()
  {
    synchronized ( game )
    {
      // Only a game in play (state 2) is paused; a game over is left as it is.
      if ( game.getState() == 2 )
      {
        game.setState( 5 );
      }
    }
  }

  /**
   * A game still being played is kept in the record store named by getGameName. Stopping the
   * session ends the thread.
   */
  protected void destroyApp( boolean unconditional )
  {
    synchronized ( game )
    {
      // Only a game in play is kept, since save refuses other states with an IOException.
      if ( game.getState() == 2 )
      {
        try
        {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream( game.getSaveSize() );
          game.save( new DataOutputStream( bytes ) );
          RecordStore store = RecordStore.openRecordStore( game.getGameName(), true );
          // restore reads record 1. That holds because restore deletes the whole store, so each
          // kept game opens a new store.
          store.addRecord( bytes.toByteArray(), 0, bytes.size() );
          store.closeRecordStore();
        }
        catch ( Exception e )
        {
          e.printStackTrace();
        }
      }
      // Leaves state 0, which ends the loop in run.
      game.stop();
    }
  }

  /**
   * Loads the kept game, if there is one, and deletes it so that it comes back once. Returns false
   * when there is none or it does not load.
   */
  boolean restore()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore( game.getGameName(), false );
      byte[] data = store.getRecord( 1 );
      store.closeRecordStore();
      // The store is deleted before the load, so a record that does not load is dropped too and
      // cannot fail at every start.
      RecordStore.deleteRecordStore( game.getGameName() );
      game.load( new DataInputStream( new ByteArrayInputStream( data ) ), components, this );
      return true;
    }
    catch ( Exception e )
    {
      // Covers a store that does not exist as well as bytes that do not load.
      return false;
    }
  }

  /**
   * Starts a new game at level 0, 1 or 2. The abort also drops a game that did not load.
   */
  public void newGame( int width, int height, int level )
  {
    // The same lock as step and paint, so neither sees a half-built game.
    synchronized ( game )
    {
      game.abort();
      game.init( width, height, level, components, this, null );
    }
  }

  public void commandAction( Command command, Displayable displayable )
  {
    if ( command == exit )
    {
      destroyApp( true );
      notifyDestroyed();
    }
    else
    {
      // The priority minus one is the level, so "Level 2" starts level 1. Exit never gets here.
      newGame( game.width, game.height, command.getPriority() - 1 );
    }
  }

  /**
   * One turn of the thread: a tick while playing, and after a lost life the player comes back to
   * the start. Game over (state 4) ticks no more.
   */
  public void step()
  {
    synchronized ( game )
    {
      // tick runs only in play, and its result 3 is a lost life.
      if ( game.getState() == 2 && game.tick() == 3 )
      {
        game.resume();
      }
    }
  }

  public void run()
  {
    while ( game.getState() != 0 )
    {
      step();
      screen.repaint();
      try
      {
        // Milliseconds between steps: 100, 90 and 80 at levels 0, 1 and 2.
        Thread.sleep( game.getSpeedLimit() );
      }
      catch ( InterruptedException e )
      {
      }
    }
  }

  /**
   * The game's event codes 0..7, each played as a short tone of its own.
   */
  public void setState( int code )
  {
    try
    {
      // The note is 72 plus twice the code, so code 0 gives 72 and code 7 gives 86. Each tone is
      // 60 ms at volume 80.
      Manager.playTone( 72 + ( code << 1 ), 60, 80 );
    }
    catch ( MediaException e )
    {
    }
  }

  /**
   * Draws a sprite's frame from its type's strip, and the ball from its own strip by its kind.
   */
  private void draw( Graphics g, Sprite sprite )
  {
    if ( sprite.active )
    {
      if ( sprite == game.ball )
      {
        // Positions carry 8 fraction bits, so 25600 is pixel 100.
        ballStrip.drawTiled( g, sprite.boxLeft >> 8, sprite.boxTop >> 8, 1, sprite.kind, 4 );
      }
      else
      {
        strips[ sprite.type ].drawTiled( g, sprite.boxLeft >> 8, sprite.boxTop >> 8, 1, sprite.frame, sprite.frameCount );
      }
    }
  }

  class Screen extends Canvas
  {
    protected void paint( Graphics g )
    {
      synchronized ( game )
      {
        g.setColor( 0x203070 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        // sprites is null once abort has released them, and then only the score and lives are
        // drawn.
        if ( game.sprites != null )
        {
          for ( int i = 0; i < WildBallsGame.NUMSPRITES; i++ )
          {
            draw( g, game.sprites[ i ] );
          }
          draw( g, game.player );
          draw( g, game.ball );
        }
        // The score at the bottom left and the lives at the bottom right.
        int y = getHeight() - digits.height - 2;
        // Six digits of the score; a score above 999999 shows its lowest six.
        digits.drawTiled( g, 2, y, 6, components[ 0 ].score, 10 );
        digits.drawTiled( g, getWidth() - digits.width - 2, y, 1, game.lives, 10 );
      }
    }

    /**
     * The game actions LEFT, RIGHT and FIRE are the bits 1, 2 and 0x10 of the keys held.
     */
    private int bit( int keyCode )
    {
      switch ( getGameAction( keyCode ) )
      {
        case LEFT:
          return 1;

        case RIGHT:
          return 2;

        case FIRE:
          return 0x10;
      }
      // Other keys give 0, so pressing or releasing them changes nothing.
      return 0;
    }

    protected void keyPressed( int keyCode )
    {
      components[ 0 ].keys |= bit( keyCode );
    }

    protected void keyReleased( int keyCode )
    {
      // Clears only this key's bit, so a key still held stays in keys.
      components[ 0 ].keys &= ~bit( keyCode );
    }
  }
}
