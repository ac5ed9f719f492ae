import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Breakables and building: hits break an object into drops, debris and the bricks of its build
 * site; holding fire at the site flies the bricks into place and the model appears.
 */
public class BuildTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  /** Punches the breakable at x, y from its left until it breaks. */
  private static void breakAt(Actor breakable) {
    // The hero stands 28 pixels left of it, facing right.
    GameHarness.place(1, (breakable.posX >> 8) - 28, breakable.posY >> 8).facing = 1;
    GameHarness.frames(2);
    // A punch every sixth step, single frames between, so each punch ends before the next; at most
    // 60 steps until state 2.
    for (int i = 0; i < 60 && breakable.state < 2; i++) {
      if (i % 6 == 0) {
        GameHarness.tap(GameHarness.FIRE);
      } else {
        GameHarness.frames(1);
      }
    }
  }

  @Test
  public void aHitObjectBreaksIntoDropsDebrisAndBricks() {
    Actor breakable = Actor.findActor(950);
    breakAt(breakable);
    assertEquals(2, breakable.state);
    assertEquals(31, Game.lastSound);
    int drops = GameHarness.count(24);
    GameHarness.frames(15);
    assertEquals(3, breakable.state);
    // Three drops of kind 24, three bricks of kind -12, at least three debris of kind -13.
    assertEquals(drops + 3, GameHarness.count(24));
    assertTrue(GameHarness.count(-13) >= 3);
    assertEquals(3, GameHarness.count(-12));
    // The debris lands, blinks for its last second and goes; the remains go after 6 s.
    GameHarness.frames(40);
    assertTrue(GameHarness.count(-13) >= 3);
    GameHarness.frames(40);
    assertEquals(0, GameHarness.count(-13));
    // By now 175 frames, 7 s, have passed since the break.
    GameHarness.frames(80);
    assertEquals(-1, breakable.kind);
  }

  @Test
  public void holdingFireAtTheSiteBuildsTheModel() {
    Actor site = Actor.findActor(960);
    // Both breakables must break before message 9 shows and site 960 can be built.
    breakAt(Actor.findActor(950));
    breakAt(Actor.findActor(951));
    GameHarness.frames(40);
    assertEquals(Game.getMessage(9), Game.message);
    assertTrue(site.dead);
    GameHarness.place(1, 2100, 250);
    GameHarness.frames(2);
    // Fire is held, not tapped, until the model shows.
    GameHarness.press(GameHarness.FIRE);
    assertTrue(GameHarness.untilHeroState(125, 10));
    assertEquals(32, Game.lastSound);
    for (int i = 0; i < 200 && site.dead; i++) {
      GameHarness.frames(1);
    }
    GameHarness.release(GameHarness.FIRE);
    assertFalse(site.dead);
    assertNotEquals(125, Game.player.state);
  }
}
