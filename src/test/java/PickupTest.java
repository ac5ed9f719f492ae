/*
 * Each test starts a new game, moves the hero onto a pickup or makes an enemy drop some, and steps
 * frames to check health, coins, the last sound, the message and the bonus meter.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Pickups: health and coins are collected with their sound, the coin flies to the HUD and the
 * total changes there, the bonus meter grows within its cap, and dropped items time out.
 */
public class PickupTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void healthIsTakenAtOnceAndShowsItsMessage() {
    Actor pack = Actor.findActor(500);
    Game.player.health = 4;
    GameHarness.place(1, 630, 290);
    GameHarness.frames(1);
    // The pack gives 2: 4 becomes 6.
    assertEquals(6, Game.player.health);
    assertEquals(23, Game.lastSound);
    assertEquals(Game.getMessage(10), Game.message);
    GameHarness.frames(30);
    assertEquals(-1, pack.kind);
    // Health stops at its most.
    Game.player.health = 7;
    GameHarness.place(1, 900, 280);
    GameHarness.frames(1);
    // 7 plus 2 stops at 8.
    assertEquals(8, Game.player.health);
  }

  @Test
  public void aCoinFliesToTheCounterWhereTheTotalGrows() {
    Actor coin = Actor.findActor(502);
    Actor.bonusMeter = 990;
    GameHarness.place(1, 640, 230);
    GameHarness.frames(3);
    assertEquals(3, coin.state);
    // The HUD counter sits near screen point 65, 15; the sum of the x and y gaps must shrink from
    // one frame to the next.
    int distance = Math.abs(coin.screenX - 65) + Math.abs(coin.screenY - 15);
    GameHarness.frames(1);
    assertTrue(Math.abs(coin.screenX - 65) + Math.abs(coin.screenY - 15) < distance);
    assertEquals(0, Game.coins);
    for (int i = 0; i < 30 && coin.kind != -1; i++) {
      GameHarness.frames(1);
    }
    // The total changes only when the coin arrives, here by 10.
    assertEquals(10, Game.coins);
    // Progress 100 caps the meter at 1000.
    assertEquals(1000, Actor.bonusMeter);
  }

  @Test
  public void aDroppedCoinTakenWhileAMessageShowsLeavesIt() {
    Actor enemy = Actor.findActor(600);
    enemy.onCommand(20, 0, 0);
    enemy.hit(100, 50, 0);
    Actor coin = Actor.lists[0];
    // Dropped coins have ids of 10000 or more, which tells them apart from the coins placed in the
    // level.
    while (coin.kind != 24 || coin.id < 10000) {
      coin = coin.next;
    }
    GameHarness.frames(20);
    Game.triggerEvent(100, 3, 4, -1, -1);
    GameHarness.place(1, coin.posX >> 8, coin.posY >> 8);
    assertTrue(GameHarness.untilState(coin, 3, 5));
    GameHarness.frames(1);
    // Taking the coin leaves message 4 on screen and does not replace it.
    assertEquals(Game.getMessage(4), Game.message);
  }

  @Test
  public void droppedItemsTimeOutAfterLanding() {
    Actor enemy = Actor.findActor(600);
    enemy.onCommand(20, 0, 0);
    enemy.hit(100, 50, 0);
    int dropped = GameHarness.count(24);
    GameHarness.frames(60);
    // After 60 frames, 2.4 s, every drop is still there; by 160 frames, 6.4 s, at least one has
    // timed out.
    assertEquals(dropped, GameHarness.count(24));
    GameHarness.frames(100);
    assertTrue(GameHarness.count(24) < dropped);
  }
}
