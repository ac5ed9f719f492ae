import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The start: the MIDlet starts in the emulator, level 0 loads, the frame loop moves and draws the
 * hero, who walks on the keys, is followed by the view and is stopped by a wall.
 */
public class StartTest {
  private Game game;

  @Before
  public void startGame() throws Exception {
    game = GameHarness.start();
  }

  @Test
  public void theMidletLoadsLevelZeroWithTheHero() {
    assertNotNull(Game.player);
    assertEquals(5, Game.player.kind);
    assertEquals(8, Game.player.health);
    GameHarness.frames(10);
    assertEquals(0, Game.player.state);
    assertEquals(60, Game.player.screenX + Camera.getOffsetX(1));
  }

  @Test
  public void theHeroWalksTheViewFollowsAndAWallStopsHim() {
    // The zone that scrolls the text on the way is switched off.
    Game.triggerActorEvent(1021, 12, 0, 0);
    int startX = Game.player.posX;
    GameHarness.hold(GameHarness.RIGHT, 30);
    assertTrue(Game.player.posX > startX + (100 << 8));
    assertTrue(Game.camera.posX > 0);
    int y = Game.player.posY;
    GameHarness.hold(GameHarness.UP, 5);
    assertTrue(Game.player.posY < y);
    // The block stands at x 400 to 440, y 200 to 260; he reaches it after some 38 frames.
    GameHarness.hold(GameHarness.RIGHT, 48);
    assertTrue(Game.player.posX >> 8 < 400);
    assertTrue(Game.player.posX >> 8 > 380);
  }

  @Test
  public void pauseAndResumeKeepTheSameGame() {
    Actor hero = Game.player;
    GameHarness.hold(GameHarness.RIGHT, 10);
    int x = hero.posX;
    GloftLEGO.instance.pauseApp();
    GloftLEGO.instance.startApp();
    game.pause();
    assertSame(game, GloftLEGO.game);
    assertSame(hero, Game.player);
    assertEquals(x >> 8, hero.posX >> 8);
  }
}
