import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's part of a session: the score, and the keys held on the canvas. Flag 1 has
 * GameSession.save store it, and load read it back.
 */
public class Component
{
  public int type;
  public int score;
  /**
   * Bits 1 left, 2 right and 0x10 fire, set and cleared by the canvas key events.
   */
  public int keys;

  /**
   * Flag 2 stays clear, so a load that meets a saved component of a type the session lacks skips
   * it instead of failing.
   */
  public int getFlags()
  {
    return 1;
  }

  /**
   * The bytes that save writes: the score as an int.
   */
  public int getSaveSize()
  {
    // Has to equal what save writes: four bytes for the int.
    return 4;
  }

  public void save( DataOutputStream out ) throws IOException
  {
    out.writeInt( score );
  }

  public void load( DataInputStream in ) throws IOException
  {
    score = in.readInt();
  }

  public boolean init( GameSession session )
  {
    score = 0;
    return true;
  }

  public void reset()
  {
    score = 0;
  }

  /**
   * Play goes on after a lost life, so keys still held are dropped.
   */
  public void activate()
  {
    keys = 0;
  }

  /**
   * Puts the keys held into the controller's input for this tick.
   */
  public void update( GameSession session, AiController ai )
  {
    ai.input = keys;
  }

  /**
   * The game passes false at every call, and the points are always added.
   */
  public void award( int points, boolean flag )
  {
    score += points;
  }
}
