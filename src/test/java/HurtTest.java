import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The hero is hurt, dies, respawns at the checkpoint, and the game is lost when no lives are
 * left.
 */
public class HurtTest {
  private Actor enemy;

  @Before
  public void anEnemyReachesTheHero() throws Exception {
    GameHarness.start();
    // The enemy keeps to the near range and swings.
    Actor.findInList(22, 3).stats[0] = 100;
    Actor.findInList(22, 3).stats[2] = 100;
    enemy = GameHarness.place(600, 280, 240);
    enemy.onCommand(20, 0, 0);
    GameHarness.place(1, 250, 240).facing = 1;
    // Standing still on the ground saves the checkpoint here.
    GameHarness.frames(1);
  }

  @Test
  public void aHitKnocksTheHeroBackAndMakesHimBlink() {
    assertTrue(GameHarness.untilHeroState(4, 200));
    assertTrue(Game.player.health < 8);
    assertTrue(Game.player.cooldown > 0);
    int x = Game.player.posX;
    boolean enemyOnTheRight = enemy.posX > x;
    GameHarness.frames(3);
    // The hero is pushed away from the enemy.
    assertEquals(enemyOnTheRight, Game.player.posX < x);
  }

  @Test
  public void aPunchThrownRightAfterAMissedOneShieldsTheHero() {
    enemy.onCommand(21, 0, 0);
    Game.player.facing = 0;
    GameHarness.tap(GameHarness.FIRE);
    // Facing left, away from the enemy at 280, the first punch misses.
    assertTrue(GameHarness.untilHeroState(0, 40));
    GameHarness.tap(GameHarness.FIRE);
    assertEquals(63, Game.player.state);
    // One point of damage, which the quick second punch stops.
    enemy.hurtPlayer(1);
    assertEquals(8, Game.player.health);
    // Later than 500 ms after the miss it does not.
    assertTrue(GameHarness.untilHeroState(0, 40));
    // Thirteen frames of 40 ms put the punch at least 520 ms past the miss.
    GameHarness.frames(13);
    GameHarness.tap(GameHarness.FIRE);
    assertEquals(63, Game.player.state);
    enemy.hurtPlayer(1);
    assertEquals(7, Game.player.health);
  }

  @Test
  public void atNoHealthTheHeroDiesAndRespawnsAtTheCheckpoint() {
    // Respawning costs 100 coins: 150 leave 50.
    Game.coins = 150;
    Game.player.health = 1;
    assertTrue(GameHarness.untilHeroState(2, 200));
    enemy.onCommand(21, 0, 0);
    // State 132 is the respawn; health is full again.
    assertTrue(GameHarness.untilHeroState(132, 100));
    assertEquals(8, Game.player.health);
    assertEquals(50, Game.coins);
    // One life is spent.
    assertEquals(Game.LIVES - 1, Actor.livesLeft);
    assertEquals(Actor.checkpointX, Game.player.posX);
    // The hero drops back in from 240 pixels up.
    assertEquals(240, Game.player.depth >> 8);
    assertTrue(GameHarness.untilHeroState(0, 100));
  }

  @Test
  public void withNoLivesLeftTheGameIsOverAndStartsAgain() {
    Actor.livesLeft = 0;
    Game.player.health = 1;
    assertTrue(GameHarness.untilHeroState(2, 200));
    enemy.onCommand(21, 0, 0);
    // Waits up to 100 frames for the transition to start.
    for (int i = 0; i < 100 && Game.transitionFrames == 0; i++) {
      GameHarness.frames(1);
    }
    // Sound 12 marks the game over.
    assertEquals(12, Game.lastSound);
    assertEquals(2, Game.player.state);
    GameHarness.frames(20);
    // The new game refills the lives.
    assertEquals(Game.LIVES, Actor.livesLeft);
    assertEquals(8, Game.player.health);
    // The new game starts with the hero's entrance.
    assertEquals(5, Game.mode);
  }
}
