/**
 * Hands the player's direction bits to the game each tick: 0x10 fire, 1 left, 2 right.
 */
public class AiController
{
  /**
   * Overwritten each tick by Component.update with the keys held.
   */
  public int input;
}
