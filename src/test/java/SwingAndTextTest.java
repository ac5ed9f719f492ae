/*
 * Each test starts a fresh game in its @Before method. It then puts the hero in place with
 * GameHarness.place or calls Game.newGame, steps the frame loop, and checks Game.mode, the hero's
 * state, position and depth, the last sound and screen pixels. Positions are fixed point with 8
 * fraction bits, so posX >> 8 gives pixels. Every wait loop is bounded by a frame count, so a
 * sequence that never ends fails the assertion after it instead of hanging the run.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The swing to an anchor, the scrolling text, and the hero's entrance, each handing back the
 * mode that was before it.
 */
public class SwingAndTextTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void theHeroSwingsToTheAnchorAndLands() {
    // Zone 1018 swings the hero to 1270, 230.
    GameHarness.place(1, 1186, 240).facing = 1;
    GameHarness.hold(GameHarness.RIGHT, 6);
    assertEquals(115, Game.player.state);
    assertEquals(7, Game.mode);
    GameHarness.frames(3);
    assertTrue(lineTowardTheAnchor(51));
    assertTrue(GameHarness.untilHeroState(116, 40));
    GameHarness.frames(1);
    assertTrue(lineTowardTheAnchor(56));
    assertEquals(25, Game.lastSound);
    assertTrue(GameHarness.untilHeroState(117, 60));
    assertEquals(1270, Game.player.posX >> 8);
    assertEquals(230, Game.player.posY >> 8);
    assertTrue(GameHarness.untilHeroState(0, 30));
    assertEquals(0, Game.mode);
  }

  /** A white pixel of the line a fifth of the way from the hero's hand, rise px up, to the anchor. */
  private static boolean lineTowardTheAnchor(int rise) {
    int handX = Game.player.screenX + 5;
    int handY = Game.player.screenY - rise;
    // The anchor's screen point is its world point minus the camera's pixel position (posX >> 8),
    // and the probe lies a fifth of the way there: a hand at x 100 and an anchor at screen x 200
    // give 100 + 100 / 5 = 120.
    int x = handX + ((1270 - (Game.camera.posX >> 8)) - handX) / 5;
    int y = handY + ((230 - (Game.camera.posY >> 8)) - handY) / 5;
    // A 5 by 5 window around the probe allows for rounding in where the line is drawn.
    for (int dx = -2; dx <= 2; dx++) {
      for (int dy = -2; dy <= 2; dy++) {
        if (GameHarness.pixel(x + dx, y + dy) == 0xffffff) {
          return true;
        }
      }
    }
    return false;
  }

  @Test
  public void theTextScrollsUpThenThePlayGoesOn() {
    // Zone 1021 scrolls text 46.
    GameHarness.place(1, 105, 240);
    GameHarness.frames(1);
    assertEquals(3, Game.mode);
    assertEquals(1, GameHarness.count(-11));
    int x = Game.player.posX;
    GameHarness.hold(GameHarness.RIGHT, 10);
    // While mode 3 runs, holding RIGHT leaves the hero exactly where he was.
    assertEquals(x, Game.player.posX);
    for (int i = 0; i < 2000 && GameHarness.count(-11) > 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(0, GameHarness.count(-11));
    assertEquals(0, Game.mode);
    GameHarness.hold(GameHarness.RIGHT, 10);
    assertTrue(Game.player.posX > x);
  }

  @Test
  public void theHeroDropsInAndWalksToTheSpawnPoint() {
    Game.newGame();
    assertEquals(5, Game.mode);
    // Depth is fixed point too, so the entrance starts the hero 120 pixels up.
    assertEquals(120, Game.player.depth >> 8);
    for (int i = 0; i < 60 && Game.player.depth > 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(0, Game.player.depth);
    for (int i = 0; i < 100 && Game.mode == 5; i++) {
      GameHarness.frames(1);
    }
    assertEquals(0, Game.mode);
    assertEquals(Game.spawnPoint.posX, Game.player.posX);
    assertEquals(Game.spawnPoint.posY, Game.player.posY);
  }
}
