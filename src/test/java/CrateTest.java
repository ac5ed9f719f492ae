import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * Crates: lifting, carrying, putting down and throwing them, their fall and bounce, the timed
 * crate that goes off, and the dispenser that hands one out.
 */
public class CrateTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  /**
   * Key 5 is sent by its key code, not as a game action.
   */
  private static void tapKey(int keyCode) {
    GloftLEGO.game.keyPressed(keyCode);
    GameHarness.frames(1);
    GloftLEGO.game.keyReleased(keyCode);
  }

  @Test
  public void theHeroLiftsCarriesThrowsAndPutsDownACrate() {
    Actor crate = Actor.findActor(300);
    GameHarness.place(1, 150, 250).facing = 1;
    GameHarness.frames(2);
    // The crate at rest shows.
    assertEquals(0xa06020, GameHarness.pixel(crate.screenX, crate.screenY - 12));
    GameHarness.tap(GameHarness.FIRE);
    // State 13 lifts the crate; 14 carries it.
    assertEquals(13, Game.player.state);
    assertSame(crate, Game.player.partner);
    assertTrue(GameHarness.untilHeroState(14, 20));
    GameHarness.press(GameHarness.RIGHT);
    // State 19 walks with the crate.
    assertTrue(GameHarness.untilHeroState(19, 5));
    GameHarness.frames(5);
    GameHarness.release(GameHarness.RIGHT);
    GameHarness.frames(2);
    // Carried 24 pixels ahead of the hero and 32 up.
    assertEquals(24, (crate.posX - Game.player.posX) >> 8);
    assertEquals(32, crate.depth >> 8);
    // Key 5 puts it down at the hero's feet.
    tapKey(Canvas.KEY_NUM5);
    assertEquals(15, Game.player.state);
    GameHarness.frames(10);
    assertNull(Game.player.partner);
    // State 12 is the crate at rest after being set down or thrown.
    assertEquals(12, crate.state);
    assertEquals(Game.player.posX, crate.posX);
    // Fire throws the next one: it flies ahead and lands with sound 36.
    Actor other = Actor.findActor(301);
    // Twenty frames let the put-down end before the next crate is lifted.
    GameHarness.frames(20);
    GameHarness.place(1, (other.posX >> 8) - 20, other.posY >> 8).facing = 1;
    GameHarness.frames(1);
    GameHarness.tap(GameHarness.FIRE);
    assertTrue(GameHarness.untilHeroState(14, 20));
    int heroX = Game.player.posX;
    GameHarness.tap(GameHarness.FIRE);
    assertEquals(105, Game.player.state);
    GameHarness.frames(25);
    assertNull(Game.player.partner);
    assertEquals(12, other.state);
    assertEquals(0, other.depth);
    // A throw lands more than 60 pixels ahead of where it left.
    assertTrue(other.posX > heroX + (60 << 8));
    assertEquals(36, Game.lastSound);
  }

  @Test
  public void aCrateFallingFromHighBouncesThenRests() {
    // Crate 301 starts 60 pixels up; it is put back there to fall again.
    Actor crate = Actor.findActor(301);
    crate.depth = 60 << 8;
    crate.setStateOnly(5);
    boolean bounced = false;
    for (int i = 0; i < 60 && crate.state != 0; i++) {
      GameHarness.frames(1);
      // State 10 is the bounce; state 0 is at rest.
      bounced |= crate.state == 10;
    }
    assertTrue(bounced);
    assertEquals(0, crate.state);
    assertEquals(0, crate.depth);
  }

  @Test
  public void theTimedCrateGoesOffWhenItsSecondsRunOut() {
    Actor crate = Actor.findActor(302);
    GameHarness.place(1, 310, 270).facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    assertSame(crate, Game.player.partner);
    // 240 frames are 9.6 s, still short of ten seconds, and health is untouched.
    GameHarness.frames(240);
    assertEquals(8, Game.player.health);
    // Ten seconds after it was lifted it goes off in the hero's hands.
    GameHarness.frames(30);
    // State 2 is the hero knocked down by the blast.
    assertEquals(2, Game.player.state);
    assertNull(Game.player.partner);
  }

  @Test
  public void aBlastBesideTheHeroKnocksHimAShortWay() {
    GameHarness.place(1, 310, 270).facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.untilHeroState(14, 20);
    tapKey(Canvas.KEY_NUM5);
    // It goes off at his feet ten seconds after it was lifted.
    int x = Game.player.posX;
    // At most 300 frames, 12 s, are waited for the blast.
    assertTrue(GameHarness.untilHeroState(2, 300));
    for (int i = 0; i < 60 && Game.player.state == 2; i++) {
      GameHarness.frames(1);
      // Each frame of the knock the hero stays within 160 pixels of where the crate was set down.
      assertTrue(Math.abs(Game.player.posX - x) < 160 << 8);
    }
  }

  @Test
  public void aCrateWhoseTimeRunsOutInTheHeroesHandsLeavesThemFree() {
    GameHarness.place(1, 150, 250).facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    assertTrue(GameHarness.untilHeroState(14, 20));
    // 260 frames are 10.4 s, past ten seconds, and the hero ends back in state 0.
    GameHarness.frames(260);
    assertNull(Game.player.partner);
    assertEquals(0, Game.player.state);
  }

  @Test
  public void theDispenserHandsACrateWhileFireIsHeld() {
    GameHarness.place(1, 452, 195).facing = 1;
    GameHarness.press(GameHarness.FIRE);
    GameHarness.frames(1);
    // State 129 is the hero at the dispenser.
    assertEquals(129, Game.player.state);
    // He stands at its use point, 25 pixels left of it and 8 below.
    assertEquals(445, Game.player.posX >> 8);
    assertEquals(198, Game.player.posY >> 8);
    assertTrue(GameHarness.untilHeroState(13, 20));
    GameHarness.release(GameHarness.FIRE);
    // The dispenser hands out crate 303.
    assertSame(Actor.findActor(303), Game.player.partner);
    assertTrue(GameHarness.untilHeroState(14, 20));
  }
}
