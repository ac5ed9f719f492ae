import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * A battle zone locks the view and keeps the hero in while its generators send waves; beating the
 * last enemy fires event 100 and opens it.
 */
public class ZoneTest {
  @Before
  public void heroBeforeTheZone() throws Exception {
    GameHarness.start();
    GameHarness.place(1, 1280, 230).facing = 1;
  }

  @Test
  public void theZoneHoldsTheViewUntilItsWavesAreBeaten() {
    GameHarness.hold(GameHarness.RIGHT, 8);
    assertEquals(700, Game.battleZoneId);
    assertFalse(Actor.findActor(800).hidden);
    assertFalse(Actor.findActor(801).hidden);
    int beaten = 0;
    for (int frame = 0; frame < 3000 && Game.battleZoneId != -1; frame++) {
      GameHarness.frames(1);
      if (Game.battleZoneId != -1) {
        assertTrue(Game.camera.posX >= Game.battleZoneMin);
        assertTrue(Game.camera.posX + (240 << 8) <= Game.battleZoneMax);
      }
      int alive = 0;
      for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
        if (actor.kind == 6 && !actor.dead && actor.health > 0) {
          alive++;
          // Every other frame an enemy that has walked in is struck down.
          if (frame % 2 == 0 && actor.state != 73) {
            actor.hit(100, 50, 0);
            if (actor.health <= 0) {
              beaten++;
            }
          }
        }
      }
      assertTrue(alive <= 4);
    }
    assertEquals(-1, Game.battleZoneId);
    assertEquals(6, beaten);
    assertNull(Actor.findActor(700));
    assertEquals(Game.getMessage(2), Game.message);
    // The view follows the hero again.
    GameHarness.hold(GameHarness.RIGHT, 40);
    assertEquals(Game.player.posX - (120 << 8), Game.camera.posX);
  }

  @Test
  public void theEnemiesItsWavesBringInAttackOneAtATime() {
    // Every enemy closes in and swings.
    Actor.findInList(22, 3).stats[0] = 100;
    Actor.findInList(22, 3).stats[2] = 100;
    GameHarness.hold(GameHarness.RIGHT, 8);
    int most = 0;
    for (int frame = 0; frame < 1500; frame++) {
      // The hero stands at the zone's left edge, so the view stands still.
      Game.player.health = 8;
      GameHarness.frames(1);
      int attacking = 0;
      for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
        attacking += actor.kind == 6 && !actor.dead && actor.state == 6 ? 1 : 0;
      }
      most = Math.max(most, attacking);
    }
    assertEquals(1, most);
  }

  @Test
  public void theHeroCannotWalkOutOfAnActiveZone() {
    GameHarness.hold(GameHarness.RIGHT, 8);
    GameHarness.hold(GameHarness.LEFT, 60);
    assertTrue(Game.player.posX > Game.battleZoneMin);
  }
}
