import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Turrets shoot at a hero within 120 pixels, their shots fly and hurt him and play their impact,
 * and one-shot effects play once and are removed.
 */
public class TurretTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void aTurretShootsTheHeroNearItAndTheShotHurts() throws InterruptedException {
    // A turret looks for the hero every 3 s of the phone's clock; the first look was at the start.
    Thread.sleep(3100);
    // Turret 901 stands at 1780, 290.
    GameHarness.place(1, 1750, 290).facing = 1;
    GameHarness.frames(2);
    assertEquals(1, GameHarness.count(-3));
    assertTrue(GameHarness.untilHeroState(4, 30));
    assertEquals(7, Game.player.health);
    // The shot plays its impact, then it is gone.
    assertEquals(1, GameHarness.count(-3));
    GameHarness.frames(10);
    assertEquals(0, GameHarness.count(-3));
  }

  @Test
  public void aTurretHoldsFireWhenTheHeroIsFar() {
    GameHarness.place(1, 1000, 290).facing = 1;
    GameHarness.frames(10);
    assertEquals(0, GameHarness.count(-3));
  }

  @Test
  public void aHitSparkPlaysOnceAndIsRemoved() {
    Actor enemy = GameHarness.place(600, 228, 240);
    enemy.onCommand(20, 0, 0);
    enemy.hit(1, 50, 0);
    assertTrue(GameHarness.count(-4) > 0);
    GameHarness.frames(10);
    assertEquals(0, GameHarness.count(-4));
  }
}
