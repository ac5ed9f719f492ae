import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * The multi-target throw: key 0 opens the cursor, which the direction keys move; the targets it
 * touches are marked, and letting go of key 0 throws through them and back.
 */
public class ThrowTest {
  @Before
  public void heroBeforeTwoTargets() throws Exception {
    GameHarness.start();
  }

  @Test
  public void theThrowDefeatsAnEnemyAndBreaksAnObjectOnItsWay() {
    // Enemy 600 to the right of the hero, breakable 952 at 2120, 170 above it.
    Actor enemy = GameHarness.place(600, 2180, 240);
    // Switched on but hidden, the enemy waits where it stands.
    enemy.onCommand(20, 0, 0);
    enemy.onCommand(22, 0, 0);
    Actor breakable = Actor.findActor(952);
    GameHarness.place(1, 2080, 240).facing = 1;
    GameHarness.frames(3);
    GloftLEGO.game.keyPressed(Canvas.KEY_NUM0);
    GameHarness.frames(1);
    assertEquals(126, Game.player.state);
    assertEquals(1, Actor.selectionCursor.state);
    GameHarness.press(GameHarness.RIGHT);
    for (int i = 0; i < 30 && Actor.selectedUnits.size < 2; i++) {
      GameHarness.frames(1);
    }
    GameHarness.release(GameHarness.RIGHT);
    assertSame(enemy, Actor.selectedUnits.items[1]);
    GameHarness.frames(6);
    GameHarness.press(GameHarness.UP);
    GameHarness.press(GameHarness.LEFT);
    for (int i = 0; i < 40 && Actor.selectedUnits.size < 3; i++) {
      GameHarness.frames(1);
    }
    GameHarness.release(GameHarness.UP);
    GameHarness.release(GameHarness.LEFT);
    assertSame(breakable, Actor.selectedUnits.items[2]);
    GloftLEGO.game.keyReleased(Canvas.KEY_NUM0);
    GameHarness.frames(1);
    assertEquals(127, Game.player.state);
    for (int i = 0; i < 100 && Actor.selectionCursor.state != 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(0, Actor.selectionCursor.state);
    assertEquals(0, enemy.health);
    assertTrue(breakable.state >= 2);
  }
}
