/*
 * Treats an image as a strip of equal frames, side by side or stacked, and draws a number with one
 * frame per digit. Each digit is drawn by clipping to a single cell and shifting the image so the
 * wanted frame shows through. A frame's size is the image size divided by the frame count, with
 * any remainder dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage
{
  public TiledImage( Image image, int tiles ) throws NullPointerException
  {
    frameCount = tiles;
    height = image.getHeight();
    width = image.getWidth() / tiles;
    this.image = image;
  }

  public TiledImage( Image image, int tiles, boolean horizontal ) throws NullPointerException
  {
    height = image.getHeight();
    width = image.getWidth();

    this.horizontal = horizontal;
    frameCount = tiles;
    this.image = image;

    if ( horizontal )
    {
      width /= tiles;
    }
    else
    {
      height /= tiles;
    }
  }

  /**
   * Draws from the rightmost cell leftwards, lowest digit first, padding with frame 0 and dropping
   * digits that do not fit; a negative value draws nothing. Example: 3 digits, value 47, radix 10
   * draw 0, 4, 7. The caller's clip is restored at the end.
   */
  public void drawTiled( Graphics g, int x, int y, int digits, int value, int radix )
  {
    int digit;
    int space = --digits;

    x += ( width * digits );
    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    int clipX = g.getClipX();
    int clipY = g.getClipY();

    if ( value >= 0 )
    {
      if ( horizontal )
      {
        for ( ; space >= 0; space-- )
        {
          digit = value % radix;

          g.setClip( x, y, width, height );
          g.drawImage( image, x - ( width * digit ), y, 0 );
          value /= radix;
          x -= width;
        }
      }
      else
      {
        for ( ; space >= 0; space-- )
        {
          digit = value % radix;

          g.setClip( x, y, width, height );
          g.drawImage( image, x, y - ( height * digit ), 0 );
          value /= radix;
          x -= width;
        }
      }
    }
    g.setClip( clipX, clipY, clipWidth, clipHeight );
  }

  private Image image;
  /**
   * Stays true for the first constructor, which divides the width.
   */
  public boolean horizontal = true;

  public int height;
  public int width;

  public int frameCount;
}
