import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The special enemy (kind 57): it appears with its message when its zone starts, arrows point to
 * it while it is off screen, it fires three shots, reloads, is stunned under the key prompt, can be
 * hurt only then or while it walks, and dies with a burst of coins and its event.
 */
public class BossTest {
  private Actor boss;

  @Before
  public void heroAtTheArena() throws Exception {
    GameHarness.start();
    // The arena's wave generator is taken away.
    Game.triggerActorEvent(802, 24, 0, 0);
    // Id 1100 is the boss; id 1 in place() is the hero.
    boss = Actor.findActor(1100);
    GameHarness.place(1, 2390, 230).facing = 1;
    GameHarness.frames(2);
  }

  /** Runs frames with the hero standing 100 pixels left of the boss. */
  private void faceTheBoss(int frames) {
    for (int i = 0; i < frames; i++) {
      // Positions are in 1/256 pixel. Health is reset every frame so the boss's shots never end
      // the test.
      Game.player.posX = boss.posX - (100 << 8);
      Game.player.posY = boss.posY;
      Game.player.health = 8;
      GameHarness.frames(1);
    }
  }

  @Test
  public void itAppearsWithItsMessageAndArrowsShowItOffScreen() {
    assertTrue(boss.hidden);
    // Five frames of walking right enter battle zone 701; the boss shows a frame later and its
    // message one frame after that.
    GameHarness.hold(GameHarness.RIGHT, 5);
    assertEquals(701, Game.battleZoneId);
    GameHarness.frames(1);
    assertFalse(boss.hidden);
    GameHarness.frames(1);
    assertEquals(Game.getMessage(111), Game.speech);
    // After its jump to the far side it is off screen to the right.
    for (int i = 0; i < 60 && boss.screenX <= 240; i++) {
      GameHarness.frames(1);
    }
    assertTrue(boss.screenX > 240);
    // The arrow is white, 16 pixels inside the right edge and 38 above the boss's screen y.
    assertEquals(0xffffff, GameHarness.pixel(240 - 16, boss.screenY - 38));
  }

  @Test
  public void itFiresReloadsIsStunnedAndIsHurtOnlyThen() {
    GameHarness.hold(GameHarness.RIGHT, 5);
    int shots = 0;
    // Kind -3 is a shot; the loop ends at stun state 6 or after 400 frames.
    for (int i = 0; i < 400 && boss.state != 6; i++) {
      int before = GameHarness.count(-3);
      faceTheBoss(1);
      if (GameHarness.count(-3) > before) {
        shots++;
      }
      // Not while it fires.
      if (boss.state == 5) {
        int health = boss.health;
        Game.player.facing = 1;
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.frames(3);
        assertEquals(health, boss.health);
      }
    }
    assertEquals(6, boss.state);
    assertTrue(shots >= 3);
    faceTheBoss(1);
    // While stunned the boss is the special caster.
    assertSame(boss, Actor.specialCaster);
    // From 30 pixels left, facing right, the punch reaches it.
    Game.player.posX = boss.posX - (30 << 8);
    Game.player.facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.frames(3);
    assertEquals(9, boss.health);
  }

  @Test
  public void facingRightItFiresReloadsAndIsStunnedAndKeepsToItsArena() throws Exception {
    // The arena's generator is kept this time: its two enemies are beaten as they walk in.
    GameHarness.start();
    boss = Actor.findActor(1100);
    GameHarness.place(1, 2390, 230).facing = 1;
    GameHarness.hold(GameHarness.RIGHT, 5);
    int beaten = 0;
    for (int i = 0; i < 1000 && beaten < 2; i++) {
      Game.player.health = 8;
      GameHarness.frames(1);
      for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
        // Only kind 6 enemies still standing and not in state 73 are hit.
        if (actor.kind == 6 && !actor.dead && actor.health > 0 && actor.state != 73) {
          actor.hit(100, 50, 0);
          beaten += actor.health <= 0 ? 1 : 0;
        }
      }
    }
    assertEquals(2, beaten);
    // The hero closes in, so it jumps to the far side; then he keeps 100 pixels right of it.
    Game.player.posX = boss.posX - (30 << 8);
    assertTrue(GameHarness.untilState(boss, 3, 100));
    int shots = 0;
    boolean reloaded = false;
    for (int i = 0; i < 1000 && boss.state != 6; i++) {
      int before = GameHarness.count(-3);
      Game.player.posX = boss.posX + (100 << 8);
      Game.player.posY = boss.posY;
      Game.player.health = 8;
      GameHarness.frames(1);
      if (GameHarness.count(-3) > before) {
        assertEquals(1, boss.facing);
        shots++;
      }
      reloaded |= boss.state == 11;
      // The boss never leaves the strip from pixel 2400 to 2900.
      assertTrue(boss.posX >= 2400 << 8 && boss.posX <= 2900 << 8);
    }
    assertEquals(6, boss.state);
    assertEquals(3, shots);
    assertTrue(reloaded);
  }

  @Test
  public void atNoHealthItDiesWithABurstOfCoinsAndItsMessagesGo() {
    GameHarness.hold(GameHarness.RIGHT, 5);
    faceTheBoss(20);
    boss.health = 1;
    for (int i = 0; i < 400 && boss.state != 6 && boss.state != 0; i++) {
      faceTheBoss(1);
    }
    int coins = GameHarness.count(24);
    Game.player.posX = boss.posX - (30 << 8);
    Game.player.facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.frames(3);
    assertEquals(10, boss.state);
    // The death burst is exactly 40 coins of kind 24.
    assertEquals(coins + 40, GameHarness.count(24));
    assertEquals(Game.getMessage(11), Game.message);
    // White pixels from row 280 down are its message.
    assertTrue(pixels(0xffffff, 280) > 0);
    // Its message shows for a second, its bubble for ten.
    GameHarness.frames(260);
    assertEquals(0, pixels(0xffffff, 280));
    assertEquals(0, pixels(0xffff00, 0));
  }

  /** The pixels of this colour in the last frame, from row y down. */
  private static int pixels(int color, int y) {
    int count = 0;
    for (; y < 320; y++) {
      for (int x = 0; x < 240; x++) {
        count += GameHarness.pixel(x, y) == color ? 1 : 0;
      }
    }
    return count;
  }
}
