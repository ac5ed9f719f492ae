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
    boss = Actor.findActor(1100);
    GameHarness.place(1, 2390, 230).facing = 1;
    GameHarness.frames(2);
  }

  /** Runs frames with the hero standing 100 pixels left of the boss. */
  private void faceTheBoss(int frames) {
    for (int i = 0; i < frames; i++) {
      Game.player.posX = boss.posX - (100 << 8);
      Game.player.posY = boss.posY;
      Game.player.health = 8;
      GameHarness.frames(1);
    }
  }

  @Test
  public void itAppearsWithItsMessageAndArrowsShowItOffScreen() {
    assertTrue(boss.hidden);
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
    assertEquals(0xffffff, GameHarness.pixel(240 - 16, boss.screenY - 38));
  }

  @Test
  public void itFiresReloadsIsStunnedAndIsHurtOnlyThen() {
    GameHarness.hold(GameHarness.RIGHT, 5);
    int shots = 0;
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
    assertSame(boss, Actor.specialCaster);
    Game.player.posX = boss.posX - (30 << 8);
    Game.player.facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.frames(3);
    assertEquals(9, boss.health);
  }

  @Test
  public void atNoHealthItDiesWithABurstOfCoins() {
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
    assertEquals(coins + 40, GameHarness.count(24));
    assertEquals(Game.getMessage(11), Game.message);
  }
}
