/*
 * Holds one animated sprite: an anchor point (x, y), a drawing box derived from it through origin
 * offsets, a hitbox inside that box, and a frame counter driven by one of three animation modes.
 * configure must come before setPosition or load, because both derive the box from the current
 * offsets. save and load keep only position, kind, animation progress, angle, speed and flags, not
 * the size or mode set by configure.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Sprite
{
  public int boxLeft, boxTop, x, y;
  public int frame, frameWidth, frameHeight;
  public int angle;
  public int speed;
  public boolean facingLeft;

  public int type, kind, lastKind;

  public boolean active = false;


  public int hitX, hitY, hitWidth, hitHeight;
  public int offsetX, offsetY;


  public int animMode;
  public int frameCount;
  public int frameTimer, frameDelay;
  public boolean reverse;

  public boolean done;

  public Sprite( int kind )
  {
    this.kind = kind;
    lastKind = -1;

    done = false;
  }

  public void setHitbox( int x, int y, int width, int height )
  {
    hitX = x;
    hitY = y;
    hitWidth = width;
    hitHeight = height;
  }

  public void configure( int mode, int origin, int frameWidth, int frameHeight, int frameCount, int initialFrame, int delay )
  {
    animMode = mode;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    this.frameCount = frameCount;
    frameDelay = delay;
    frameTimer = 0;
    frame = initialFrame;
    reverse = false;

    // The low nibble picks the horizontal anchor (0 centre, 1 left edge) and the high nibble the
    // vertical one (0 centre, 0x10 top, 0x20 bottom); other values keep the previous offset.
    // Example: width 4096 with origin 0 gives offsetX -2048, so x 10000 puts boxLeft at 7952.
    switch ( origin & 0x0f )
    {
      case 0:
        offsetX = 0 - ( this.frameWidth >> 1 );
        break;

      case 1:
        offsetX = 0;
        break;
    }

    switch ( origin & 0xf0 )
    {
      case 0:
        offsetY = 0 - ( this.frameHeight >> 1 );
        break;

      case 0x10:
        offsetY = 0;
        break;

      case 0x20:
        offsetY = 0 - frameHeight;
        break;
    }

    setPosition( x, y );
  }

  /**
   * Compares the hitboxes placed at each box corner. Edges that only touch still count as overlap
   * because the tests use strict less-than.
   */
  public boolean overlaps( Sprite b )
  {
    int ax = boxLeft + hitX;
    int ay = boxTop + hitY;
    int aw = hitWidth;
    int ah = hitHeight;

    int bx = b.boxLeft + b.hitX;
    int by = b.boxTop + b.hitY;
    int bw = b.hitWidth;
    int bh = b.hitHeight;

    if ( ( ax + aw < bx ) || ( ay + ah < by ) || ( bx + bw < ax ) || ( by + bh < ay ) )
    {
      return false;
    }
    return true;
  }

  /**
   * Moves one frame every frameDelay calls and returns true when a cycle ends. Mode 0 wraps to
   * frame 0; mode 1 stays on the last frame and then reports true every frameDelay calls; mode 2
   * bounces between the ends and reports each turn. Other modes never move the frame.
   */
  public boolean advanceFrame()
  {
    frameTimer++;
    if ( frameTimer < frameDelay )
    {
      return false;
    }
    frameTimer = 0;

    switch ( animMode )
    {
      case 0:
        frame++;

        if ( frame >= frameCount )
        {
          frame = 0;
          return true;
        }
        break;


      case 1:
        frame++;
        if ( frame >= frameCount )
        {
          frame = frameCount - 1;
          return true;
        }
        break;


      case 2:
        if ( reverse )
        {
          frame--;
          if ( frame == 0 )
          {
            reverse = false;
            return true;
          }
        }
        else
        {
          frame++;
          if ( frame == ( frameCount - 1 ) )
          {
            reverse = true;
            return true;
          }
        }
        break;
    }
    return false;
  }

  public void load( DataInputStream in ) throws IOException
  {
    // Must follow configure, since setPosition applies the offsets set there.
    active = in.readBoolean();
    facingLeft = in.readBoolean();
    setPosition( in.readInt(), in.readInt() );
    kind = in.readUnsignedByte();
    frame = in.readUnsignedByte();
    frameTimer = in.readUnsignedByte();
    angle = in.readInt();
    speed = in.readInt();
    reverse = in.readBoolean();
  }

  public void save( DataOutputStream out ) throws IOException
  {
    out.writeBoolean( active );
    out.writeBoolean( facingLeft );
    out.writeInt( x );
    out.writeInt( y );
    // kind, frame and frameTimer are written as single bytes and read back unsigned, so only
    // 0..255 round-trips.
    out.writeByte( kind );
    out.writeByte( frame );
    out.writeByte( frameTimer );
    out.writeInt( angle );
    out.writeInt( speed );
    out.writeBoolean( reverse );
  }

  public void setPosition( int ax, int ay )
  {
    x = ax;
    y = ay;
    boxLeft = x + offsetX;
    boxTop = y + offsetY;
  }
}
