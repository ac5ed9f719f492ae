/*
 * Each test starts a new game, puts the hero at x 200 facing right and enemy 600 at x 320 on the
 * same row, and wakes the enemy with command 20. It then writes stat slots of two profile actors
 * found in list 3, with 0 or 100 to make a choice never or always happen. Finally it runs frames
 * until the enemy or the hero reaches a state, with a frame limit, so a wrong behaviour fails and
 * does not hang.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Enemies: they close in and swing their three-hit combo, shoot from the middle range, run in for
 * a jump kick, block, are knocked down and get up, and die with their coins, the body removed.
 */
public class EnemyTest {
  private Actor enemy;
  private Actor profile;
  private Actor timing;

  @Before
  public void anEnemyBeforeTheHero() throws Exception {
    GameHarness.start();
    // The profiles are looked up in list 3 only, by id: 22 holds the range and attack choices, 8
    // the block chance in slot 6.
    profile = Actor.findInList(22, 3);
    timing = Actor.findInList(8, 3);
    GameHarness.place(1, 200, 240).facing = 1;
    enemy = GameHarness.place(600, 320, 240);
    enemy.onCommand(20, 0, 0);
  }

  @Test
  public void itClosesInAndSwingsItsCombo() {
    // Always the near range, always melee.
    profile.stats[0] = 100;
    profile.stats[2] = 100;
    assertTrue(GameHarness.untilState(enemy, 6, 400));
    assertTrue(GameHarness.untilHeroState(4, 60));
    assertTrue(Game.player.health < 8);
  }

  @Test
  public void itShootsFromTheMiddleRange() {
    profile.stats[0] = 0;
    profile.stats[1] = 100;
    profile.stats[4] = 100;
    assertTrue(GameHarness.untilState(enemy, 8, 400));
    GameHarness.frames(6);
    assertTrue(GameHarness.count(-3) > 0);
  }

  @Test
  public void itRunsInForAJumpKick() {
    profile.stats[0] = 0;
    profile.stats[1] = 100;
    profile.stats[4] = 0;
    profile.stats[5] = 100;
    assertTrue(GameHarness.untilState(enemy, 99, 400));
    assertTrue(GameHarness.untilState(enemy, 100, 100));
  }

  @Test
  public void itBlocksAPunch() {
    timing.stats[6] = 100;
    // At x 228 the enemy is 28 pixels ahead of the hero, close enough for his punch.
    GameHarness.place(600, 228, 240);
    GameHarness.tap(GameHarness.FIRE);
    assertTrue(GameHarness.untilState(enemy, 71, 5));
    // Six is the health it had before; an unblocked first punch leaves 5.
    assertEquals(6, enemy.health);
  }

  @Test
  public void theDownFinisherKnocksItDownAndItGetsUp() {
    timing.stats[6] = 0;
    GameHarness.place(600, 228, 240);
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.tap(GameHarness.DOWN);
    assertTrue(GameHarness.untilHeroState(124, 20));
    assertTrue(GameHarness.untilState(enemy, 9, 10));
    assertTrue(GameHarness.untilState(enemy, 10, 100));
  }

  @Test
  public void aBeatenEnemyDropsCoinsAndItsBodyIsRemoved() {
    timing.stats[6] = 0;
    // With 1 health a single punch takes it to 0.
    enemy.health = 1;
    GameHarness.place(600, 228, 240);
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.frames(3);
    assertEquals(0, enemy.health);
    assertTrue(GameHarness.count(24) >= 3);
    assertTrue(GameHarness.untilState(enemy, 4, 60));
    // Forty frames after state 4, at 40 ms each, the body is gone and its kind reads -1.
    GameHarness.frames(40);
    assertEquals(-1, enemy.kind);
  }
}
