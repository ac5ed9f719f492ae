import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero fights: the fire combo with its finishers, the back attack and the dive attack, the
 * damage from the attack table, the combo count and the bonus meter.
 */
public class FightTest {
  private Actor enemy;

  @Before
  public void heroBesideAnEnemy() throws Exception {
    GameHarness.start();
    // The timing profile 8 of enemy 600: no blocks, so every hit lands.
    Actor.findInList(8, 3).stats[6] = 0;
    enemy = GameHarness.place(600, 278, 240);
    enemy.onCommand(20, 0, 0);
    GameHarness.place(1, 250, 240).facing = 1;
    // Enemy 601 is moved far off so only 600 is within reach.
    GameHarness.place(601, 900, 240);
    GameHarness.frames(1);
  }

  @Test
  public void fireChainsTheComboAndHitsTheEnemy() {
    GameHarness.tap(GameHarness.FIRE);
    // Fire starts state 63 at once; within three frames the hit takes health from 6 to 5.
    assertEquals(63, Game.player.state);
    GameHarness.frames(3);
    assertEquals(5, enemy.health);
    GameHarness.tap(GameHarness.FIRE);
    assertTrue(GameHarness.untilHeroState(64, 20));
    // The second link raises the combo count to 1.
    assertEquals(1, Actor.combo);
  }

  @Test
  public void aDirectionDuringTheComboPicksTheFinisher() {
    GameHarness.tap(GameHarness.FIRE);
    // Up during the combo picks finisher 122.
    GameHarness.tap(GameHarness.UP);
    assertTrue(GameHarness.untilHeroState(122, 20));
    GameHarness.frames(4);
    assertTrue(enemy.health < 5);
  }

  @Test
  public void anEnemyCloseBehindGetsTheBackAttack() {
    // Within 20 pixels behind the hero, who faces left.
    GameHarness.place(600, 264, 240);
    Game.player.facing = 0;
    GameHarness.tap(GameHarness.FIRE);
    assertEquals(12, Game.player.state);
    GameHarness.frames(4);
    assertTrue(enemy.health < 6);
  }

  @Test
  public void aHighFallBecomesTheDiveAttack() {
    GameHarness.place(1, 600, 240);
    // A fall from 150 pixels turns into dive 134 and ends in state 61.
    Game.player.depth = 150 << 8;
    Game.player.enterState(5);
    assertTrue(GameHarness.untilHeroState(134, 30));
    assertTrue(GameHarness.untilHeroState(61, 40));
  }

  @Test
  public void chainedHitsRaiseTheBonusMeterWithinItsCap() {
    // The meter starts one below its cap.
    Actor.bonusMeter = 999;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.frames(3);
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.untilHeroState(64, 20);
    // Progress 100 caps the meter at 1000.
    assertEquals(1000, Actor.bonusMeter);
  }
}
