/*
 * Plays a ball game on GameSession: a player sprite launched upwards, a moving ball that deflects
 * it, and a pool of eight sprites for rows of small balls and a bonus bar. Positions use 8.8 fixed
 * point, so the field is the pixel size shifted left by 8. Each tick updates component 0 with the
 * AI controller, moves the player and the ball twice, then animates the pool. Hitting small balls
 * scores, every fifth explosion brings a new row and possibly a life, and losing the player costs
 * a life and moves the session to state 3, or to 4 when no lives remain.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class WildBallsGame extends GameSession
{
  public String getGameName()
  {
    return "WILDBALLS";
  }

  
  //
  // SPRITES
  //
  
  public final static int NUMSPRITES = 8;

  /**
   * Number of balls in a row, and the explosion count that earns a bonus row.
   */
  public final static int BALLS2BONUS = 5;

  public final static int SPRITE_NULL = 0;
  public final static int SPRITE_PLAYERWAITING = 1;
  public final static int SPRITE_PLAYERRUNNING = 2;
  public final static int SPRITE_PLAYERSHOOTING = 3;
  public final static int SPRITE_TOUCHINGBALL = 4;
  public final static int SPRITE_BALLSPINNING = 5;
  public final static int SPRITE_SMALLBALL = 6;
  public final static int SPRITE_BALLEXPLODING = 7;
  public final static int SPRITE_BONUS = 8;

  /**
   * w, h are the frame size and hw, hh the hitbox size, all in 8.8 fixed point (4096 is 16
   * pixels); mode is Sprite's animation mode (0 loop, 1 stop on last frame).
   */
  public static final int[] spriteTable =
  { // w     h        hw    hh     frames delay  origin mode
      4096, 4096,    3584, 3584,    6, 2,        0, 1,    // 0  null
      4096, 4096,    3584, 3584,    2, 1,        0, 0,    // 1  waiting
      4096, 4096,    3584, 3584,    2, 1,        0, 0,    // 2  running
      4096, 4096,    4096, 4096,    2, 1,        0, 0,    // 3  shooting
      4096, 4096,    4096, 4096,    4, 2,        0, 1,    // 4  touchingball
      2048, 2048,    2048, 2048,    5, 1,        0, 0,    // 5  ballspinning
      2048, 2048,    2048, 2048,    2, 1,        0, 0,    // 6  smallball
      2048, 2048,    2048, 2048,    8, 1,        0, 1,    // 7  ballexploding
     30208, 1536,   30208, 1536,    3, 1,        0, 1,    // 8  bonus
  };

  public Sprite sprites[];
  public Sprite player, ball;

  private void setSpriteType( Sprite sprite, int type )
  {
    sprite.type = type;
    // type << 3 is the row start, e.g. SPRITE_BONUS starts at index 64.
    type <<= 3;

    // Each table row holds eight values
    int w = spriteTable[ type++ ];
    int h = spriteTable[ type++ ];
    int hw = spriteTable[ type++ ];
    int hh = spriteTable[ type++ ];

    int frames = spriteTable[ type++ ];
    int delay = spriteTable[ type++ ];
    int origin = spriteTable[ type++ ];

    sprite.configure( spriteTable[ type ], origin, w, h, frames, 0, delay );
    // Centres the hitbox in the frame: for the waiting player, (4096 - 3584) >> 1 = 256, one pixel
    // in from each side.
    sprite.setHitbox( ( w - hw ) >> 1, ( h - hh ) >> 1, hw, hh );
  }

  private void updateSprites()
  {
    int i;
    Sprite sprite;

    for ( i = 0; i < NUMSPRITES; i++ )
    {
      sprite = sprites[ i ];
      if ( sprite.active )
      {
        // A finished spin turns into a small ball. A finished explosion removes and counts the
        // ball, and every BALLS2BONUS-th one clears the whole pool for a new spinning row, scores
        // 100 and adds a life up to four.
        if ( sprite.advanceFrame() )
        {
          switch ( sprite.type )
          {
            case SPRITE_BALLSPINNING:
              setSpriteType( sprite, SPRITE_SMALLBALL );
              break;

            case SPRITE_BALLEXPLODING:
            {
              host.setState( 1 );

              sprite.active = false;
              hitCount++;

              if ( ( hitCount % BALLS2BONUS ) == 0 )
              {
                spawnBalls( true );
                awardPoints( 100 );
                host.setState( 6 );
                if ( lives < 4 )
                {
                  lives++;
                }
              }
              break;
            }
          }
        }

        // Runs after the animation step, so it sees a type changed just above.
        switch ( sprite.type )
        {
          case SPRITE_BONUS:
          {
            // Bottom edge of the bonus hitbox. Once the player's box top reaches it, the player
            // switches to the touching animation, whose end makes updatePlayer report a lost life;
            // the type check keeps that animation from restarting.
            final int y = sprite.boxTop + sprite.hitY + sprite.hitHeight;
            if ( player.boxTop <= y && player.type != SPRITE_TOUCHINGBALL )
            {
              setSpriteType( player, SPRITE_TOUCHINGBALL );
              host.setState( 7 );
              player.setPosition( player.x, y  + ( player.frameWidth >> 1 ) );
            }
            break;
          }

          case SPRITE_SMALLBALL:
            // Contact with either the player or the ball explodes a small ball for 10 points
            // before the level multiplier.
            if ( sprite.overlaps( player ) || sprite.overlaps( ball ) )
            {
              setSpriteType( sprite, SPRITE_BALLEXPLODING );
              host.setState( 0 );
              awardPoints( 10 );
            }
            break;
        }
      }
    }
  }

  /**
   * Returns null only when all eight pool sprites are active.
   */
  private Sprite findFreeSprite()
  {
    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      if ( !sprites[ i ].active )
      {
        return sprites[ i ];
      }
    }
    return null;
  }

  private void clearSprites()
  {
    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      if ( sprites[ i ].active )
      {
        sprites[ i ].active = false;
      }
    }
  }

  /**
   * cooldown is the number of ticks after a ball spawn before another may appear; lastSpawnTick is
   * the tick of that spawn.
   */
  public int cooldown;
  public int lastSpawnTick;

  /**
   * Called from GameSession.init after this class's init has set fieldWidth and fieldHeight, which
   * the start position needs. Example: a 208-pixel-high field gives playerStartY = 53248 - 4864 -
   * 2048 = 46336.
   */
  public boolean initGame()
  {
    sprites = new Sprite[ NUMSPRITES ];

    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      sprites[ i ] = new Sprite( i );
    }

    player = new Sprite( 0 );
    ball = new Sprite( 0 );

    setSpriteType( player, SPRITE_PLAYERWAITING );
    player.active = true;

    // the ball uses sprite type 2
    setSpriteType( ball, 2 );
    ball.active = true;

    playerStartX = fieldWidth >> 1;
    playerStartY = fieldHeight - 4864 - ( player.frameWidth >> 1 );

    player.setPosition( playerStartX, playerStartY );
    // Angle 16 is straight up, and 896 is 3.5 pixels per update.
    player.angle = 16;
    player.speed = 896;

    // Parked 30 pixels off the top-left corner, so the first updateBall finds the ball outside the
    // field and tries to spawn it.
    ball.setPosition( -30 * 256, -30 * 256 );
    ball.angle = 32;

    ai = new AiController();
    return true;
  }

  /**
   * Only type 2 moves. Once the ball is more than a frame outside the field, it respawns only
   * while the player is waiting or running and more than cooldown ticks have passed; otherwise it
   * is hidden and checked again on the next call. Example: cooldown 20 and a last spawn at tick
   * 100 allow a spawn from tick 121.
   */
  private void updateBall()
  {
    ball.advanceFrame();

    switch ( ball.type )
    {
      case 2:
      {
        if ( ball.y < 0 - ball.frameHeight || ball.y > fieldHeight + ball.frameHeight || ball.x < 0 - ball.frameWidth || ball.x > fieldWidth + ball.frameWidth )
        {
          if ( !( player.type == SPRITE_PLAYERWAITING || player.type == SPRITE_PLAYERRUNNING ) || ticks <= ( lastSpawnTick + cooldown ) )
          {
            ball.active = false;
            return;
          }

          // randomBelow(40) yields 0..40, so side is 0..4, and both 0 and 4 fall to the default
          // case.
          int side = ( randomBelow( 40 ) / 10 );
          int ly;
          int lx = 0;
          ly = 0;
          lastSpawnTick = ticks;

          switch ( side )
          {
            case 1:
              lx = 0;
              ly = 70 * 256;

              ball.angle = 0;
              ball.speed = 256 * 3;
              break;

            case 2:
              lx = fieldWidth;
              ly = 60 * 256;

              ball.angle = 32;
              ball.speed = 256 * 3;
              break;

            case 3:
              lx = 0;
              ly = 50 * 256;

              ball.angle = 0;
              ball.speed = 256 * 2;
              break;

            default:
              lx = fieldWidth;
              ly = 60 * 256;

              ball.angle = 32;
              ball.speed = 256 * 2;
              break;
          }

          // kind is 0..3, since randomBelow includes its bound.
          ball.kind = randomBelow( 3 );
          ball.active = true;
          ball.setPosition( lx, ly );

          host.setState( 2 );
        }

        int x = ball.x;
        int y = ball.y;
        int speed = ball.speed;
        int angle = ball.angle;
        x += cosScaled( speed, angle );
        // Subtracted because screen y grows downward, so a positive sine moves upwards.
        y -= sinScaled( speed, angle );
        ball.setPosition( x, y );
        break;
      }
    }
  }

  /**
   * Moves the player once for the input bits (0x10 fire, 1 left, 2 right). It returns false only
   * when the touching animation ends, which tick counts as a lost life. The next position lx, ly
   * comes from the speed and angle held before this call.
   */
  private boolean updatePlayer( int dir )
  {
    int x, y, lx, ly, speed, angle;
    x = player.x;
    y = player.y;
    speed = player.speed;
    angle = player.angle;

    lx = x + cosScaled( speed, angle );
    ly = y - sinScaled( speed, angle );

    // SPRITE_NULL plays six frames at delay 2, so a reset player waits 12 calls, which is six
    // ticks, before it can move again.
    if ( player.advanceFrame() )
    {
      switch ( player.type )
      {
        case SPRITE_NULL:
          setSpriteType( player, SPRITE_PLAYERWAITING );
          break;

        case SPRITE_TOUCHINGBALL:
          player.active = false;
          return false;
      }
    }
    switch ( player.type )
    {
      case SPRITE_PLAYERWAITING:
      {
        x = player.x;
        y = player.y;
        // fire
        if ( ( dir & 0x10 ) != 0 )
        {
          setSpriteType( player, SPRITE_PLAYERRUNNING );
          host.setState( 5 );
          player.speed = 896;
          break;
        }
        // left
        if ( ( dir & 1 ) != 0 )
        {
          lx = x - 896;
          // Sideways steps are clamped to 12 pixels (3072) from each field edge; left wins when
          // both bits are set.
          if ( lx < 3072 )
          {
            lx = 3072;
          }
          player.setPosition ( lx, y );
        }
        // right
        else if ( ( dir & 2 ) != 0 )
        {
          lx = x + 896;
          if ( lx > fieldWidth - 3072 )
          {
            lx = fieldWidth - 3072;
          }

          player.setPosition( lx, y );
        }
        break;
      }

      case SPRITE_PLAYERRUNNING:
      {
        // Leaving the field by more than a frame sends the player back to the start through the
        // SPRITE_NULL delay, without costing a life.
        if ( player.y < 0 - player.frameHeight || player.y > fieldHeight + player.frameHeight )
        {
          setSpriteType( player, SPRITE_NULL );
          player.setPosition( playerStartX, playerStartY );
          player.angle = 16;
          break;
        }

        if ( player.x < 0 - player.frameWidth || player.x > fieldWidth + player.frameWidth )
        {
          setSpriteType( player, SPRITE_NULL );
          player.setPosition( playerStartX, playerStartY );
          player.angle = 16;
          break;
        }
        player.setPosition( lx, ly );

        // The deflection uses the hit position in whole pixels. The player turns 12 steps away
        // from the ball's side. The ball turns 12 steps when the hit is within 7 pixels of centre
        // and 6 otherwise, with the sign set by its heading (32 or not) and by whether the player
        // is below (y > 0). Example: ball at angle 32, player 3 pixels left and below gives 16 +
        // 12 = 28 and 32 - 12 = 20.
        if ( player.overlaps( ball ) )
        {
          x = player.x - ball.x;
          y = player.y - ball.y;

          x >>= 8;
          y >>= 8;
          int pa = 0;
          int ba = 0;
          if ( ball.angle == 32 )
          {
            if ( y > 0 )
            {
              if ( x < 0 )
              {
                pa = 3 * 4;
              }
              else
              {
                pa = -3 * 4;
              }

              if ( Math.abs ( x ) < 7 )
              {
                ba = -3 * 4;
              }
              else
              {
                ba = -3 * 2;
              }
            }
            else
            {
              if ( x < 0 )
              {
                pa = 3 * 4;
              }
              else
              {
                pa = -3 * 4;
              }

              if ( Math.abs ( x ) < 7 )
              {
                ba = 3 * 4;
              }
              else
              {
                ba = 3 * 2;
              }
            }
          }
          else
          {
            if ( y > 0 )
            {
              if ( x < 0 )
              {
                pa = 3 * 4;
              }
              else
              {
                pa = -3 * 4;
              }

              if ( Math.abs ( x ) < 7 )
              {
                ba = 3 * 4;
              }
              else
              {
                ba = 3 * 2;
              }
            }
            else
            {
              if ( x < 0 )
              {
                pa = 3 * 4;
              }
              else
              {
                pa = -3 * 4;
              }

              if ( Math.abs ( x ) < 7 )
              {
                ba = -3 * 4;
              }
              else
              {
                ba = -3 * 2;
              }
            }
          }

          player.angle += pa;
          ball.angle += ba;

          // Wraps both angles back into the table's 0..63 range.
          player.angle &= 63;
          ball.angle &= 63;
          setSpriteType( player, SPRITE_PLAYERSHOOTING );
          host.setState( 3 );
          // The player never leaves a hit slower than the ball.
          if ( player.speed < ball.speed )
          {
            player.speed = ball.speed;
          }
        }

        // Within 40 pixels of the top, a bonus bar is requested on every call; spawnBonus ignores
        // the request while one is active.
        if ( player.y < 10240 )
        {
          spawnBonus();
          host.setState ( 4 );
        }
        break;
      }

      case SPRITE_PLAYERSHOOTING:
      {
        // A shot player only moves, with no further ball contact, until it leaves the field.
        player.setPosition ( lx, ly );
        if ( player.y < 0 - player.frameHeight || player.y > fieldHeight + player.frameHeight )
        {
          setSpriteType( player, SPRITE_NULL );
          player.setPosition( playerStartX, playerStartY );
          player.angle = 16;
          break;
        }
        if ( player.x < 0 - player.frameWidth || player.x > fieldWidth + player.frameWidth )
        {
          setSpriteType( player, SPRITE_NULL );
          player.setPosition( playerStartX, playerStartY );
          player.angle = 16;
          break;
        }
        break;
      }
    }
    return true;
  }

  private int fieldWidth, fieldHeight;
  private int playerStartY;
  private int playerStartX;

  /**
   * Clears the pool and lays out BALLS2BONUS balls 26 pixels apart from (10, 10) pixels. Since all
   * eight sprites were just freed, each of the five finds a slot.
   */
  private void spawnBalls( boolean smallBalls )
  {
    int num;
    int x = ( 256 * 10 );
    int y = x;

    Sprite sprite;
    num = BALLS2BONUS;

    clearSprites();
    while ( num > 0 )
    {
      sprite = findFreeSprite();

      if ( sprite != null )
      {
        if ( smallBalls )
        {
          setSpriteType( sprite, SPRITE_BALLSPINNING );
        }
        else
        {
          setSpriteType( sprite, SPRITE_SMALLBALL );
        }
        sprite.active = true;
        sprite.setPosition( x, y );
      }
      num--;
      x += ( 256 * 26 );
    }
  }

  private void spawnBonus()
  {
    int y = ( 256 * 21 );
    int x = fieldWidth / 2;
    Sprite sprite = null;

    // Keeps the last inactive sprite seen, but returns without spawning if the scan meets an
    // active bonus. The bar is centred horizontally, 21 pixels from the top.
    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      if ( !sprites[ i ].active )
      {
        sprite = sprites[ i ];
      }
      else if ( sprites[ i ].type == SPRITE_BONUS )
      {
        return;
      }
    }

    if ( sprite != null )
    {
      setSpriteType( sprite, SPRITE_BONUS );
      sprite.active = true;
      sprite.setPosition( x, y );
    }
  }

  public int ticks;
  private int baseSpeed;
  public int lives;

  public boolean init( int width, int height, int level, Component[] components, startup host, String gameData )
  {
    // Set before super.init, because super.init calls initGame, which reads the field size.
    fieldWidth = width << 8;
    fieldHeight = height << 8;

    if ( !super.init( width, height, level, components, host, gameData ) )
    {
      return false;
    }

    // Levels 0 to 2 set the speed limit, spawn cooldown and starting lives; any other level keeps
    // whatever those fields held.
    switch ( level )
    {
      case 0:
        baseSpeed = 100;
        cooldown = 8 + 2;
        lives = 4;
        break;

      case 1:
        baseSpeed = 90;
        cooldown = 16 + 4;
        lives = 3;
        break;

      case 2:
        baseSpeed = 80;
        cooldown = 24 + 6;
        lives = 2;
        break;
    }
    ticks = 0;

    lastSpawnTick = ticks;

    hitCount = 0;

    spawnBalls( false );
    return true;
  }

  public void resume()
  {
    super.resume();

    // Runs whatever the state: it restarts the tick count, removes the bonus bar and sends the
    // player back through the SPRITE_NULL delay.
    ticks = 0;
    lastSpawnTick = ticks;

    for ( int i = 0; sprites != null && i < NUMSPRITES; i++ )
    {
      if ( sprites[ i ].active && sprites[ i ].type == SPRITE_BONUS )
      {
        sprites[ i ].active = false;
      }
    }

    // sprites and player are null after releaseResources.
    if ( player != null )
    {
      player.active = true;
      setSpriteType( player, SPRITE_NULL );
      player.setPosition( playerStartX, playerStartY );
      player.angle = 16;
    }
  }

  public void releaseResources()
  {
    sprites = null;
    player = null;
    ball = null;
    ai = null;
    Runtime.getRuntime().gc();
  }

  public int getExtraSaveSize()
  {
    // 17 bytes for lives and four ints, then 23 for each of the ten sprites: the type byte and
    // Sprite.save's 22.
    return 247;
  }

  public void saveExtra( DataOutputStream out ) throws IOException
  {
    // Field order must match loadExtra, and the byte count must match getExtraSaveSize.
    out.writeByte( lives );

    out.writeInt( ticks );
    out.writeInt( cooldown );

    out.writeInt( lastSpawnTick );
    out.writeInt( hitCount );

    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      out.writeByte( sprites[ i ].type );
      sprites[ i ].save( out );
    }

    out.writeByte( player.type );
    player.save( out );
    out.writeByte( ball.type );
    ball.save( out );
  }

  public void loadExtra( DataInputStream in ) throws IOException
  {
    // Runs after init has built the sprites, player and ball, so it only fills them. baseSpeed is
    // not stored; it comes back from the level in init.
    lives = in.readByte();

    ticks = in.readInt();
    cooldown = in.readInt();

    lastSpawnTick = in.readInt();
    hitCount = in.readInt();

    for ( int i = 0; i < NUMSPRITES; i++ )
    {
      int type = in.readByte();
      // The type is set before Sprite.load, so the restored position uses that type's offsets;
      // load then overwrites the frame and timer that setSpriteType reset.
      setSpriteType( sprites[ i ], type );
      sprites[ i ].load( in );
    }

    setSpriteType( player, in.readUnsignedByte() );
    player.load( in );
    setSpriteType( ball, in.readUnsignedByte() );
    ball.load( in );
  }

  public int hitCount;

  public int tick()
  {
    components[ 0 ].update( this, ai );

    // Both moves reuse the same ai.input, and the second is skipped once the first reports a lost
    // life. The ball and pool still update afterwards, and the returned state is 3 after a lost
    // life with lives left, 4 when none remain, and otherwise unchanged.
    if ( !updatePlayer( ai.input ) || !updatePlayer( ai.input ) )
    {
      lives--;
      if ( lives == 0 )
      {
        savedComponents = null;
        setState( 4 );
      }
      else
      {
        setState( 3 );
      }
    }

    updateBall();
    updateBall();
    updateSprites();
    ticks++;
    return state;
  }

  public AiController ai;

  public void awardPoints( int points )
  {
    // Level 1 doubles and level 2 triples the points before component 0 receives them, so a small
    // ball's 10 becomes 30 at level 2.
    switch( getLevel() )
    {
      case 0:
      default:
        break;

      case 1:
        points *= 2;
        break;

      case 2:
        points *= 3;
        break;
    }
    components[ 0 ].award( points, false );
  }


  public int getSpeedLimit()
  {
    // 100, 90 or 80 for levels 0 to 2.
    return baseSpeed;
  }
}
