/*
 * The tests drive level 0 through GameHarness: they move the hero into a zone with place, step
 * frames, and compare Game.message with Game.getMessage(n) to tell which event fired, or inspect
 * the target actor found with Actor.findActor. Game.message is set back to the empty string
 * between checks, so only a new firing can set it again. Commands go straight to an actor id
 * through Game.triggerActorEvent, and keys go through GloftLEGO.game.keyPressed and keyReleased or
 * the harness taps.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/**
 * Trigger zones fire their events and commands: on entering, on fire at a use-point, for a
 * beaten watched actor, for a blast, every 4 s, through a polygon and with an anchor; commands
 * reach their targets; the push zone shoves and hurts; pit and climb; the key prompt.
 */
public class TriggerTest {
  @Before
  public void startGame() throws Exception {
    GameHarness.start();
  }

  @Test
  public void enteringAZoneFiresItOnceUntilItIsLeft() {
    GameHarness.place(1, 605, 200);
    GameHarness.frames(1);
    assertEquals(Game.getMessage(3), Game.message);
    Game.message = "";
    // A hundred more frames inside the zone must not fire it again.
    GameHarness.frames(100);
    assertEquals("", Game.message);
    // Stepping out to x 580 re-arms the zone, so entering at 605 once more fires message 3 again.
    GameHarness.place(1, 580, 200);
    GameHarness.frames(1);
    GameHarness.place(1, 605, 200);
    GameHarness.frames(1);
    assertEquals(Game.getMessage(3), Game.message);
  }

  @Test
  public void aZoneRecordWithNoValuesLoads() {
    Actor zone = new Actor();
    // A five-value record whose second value, 1030, becomes the id that findActor returns; the two
    // frames check that the loop runs with the zone in list 0.
    zone.setupFromParams(new int[] {4, 1030, 100, 100, 0});
    zone.finishSetup();
    Actor.insertIntoList(zone, 0);
    GameHarness.frames(2);
    assertSame(zone, Actor.findActor(1030));
  }

  @Test
  public void fireAtTheLampBringsOutAPickup() {
    Actor pickup = Actor.findActor(1006);
    assertTrue(pickup.dead);
    GameHarness.place(1, 780, 185);
    GameHarness.frames(3);
    // The lamp shows its prompt over the hero.
    assertSame(Game.player, Actor.specialCaster);
    GameHarness.tap(GameHarness.FIRE);
    assertFalse(pickup.dead);
  }

  @Test
  public void commandsReachTheirTargets() {
    Actor crate = Actor.findActor(304);
    // Commands 21 and 20 kill and revive the actor, 22 and 23 hide and show it, and 24 sets its
    // kind to -1.
    Game.triggerActorEvent(304, 21, 0, 0);
    assertTrue(crate.dead);
    Game.triggerActorEvent(304, 20, 0, 0);
    assertFalse(crate.dead);
    Game.triggerActorEvent(304, 22, 0, 0);
    assertTrue(crate.hidden);
    Game.triggerActorEvent(304, 23, 0, 0);
    assertFalse(crate.hidden);
    Game.triggerActorEvent(304, 24, 0, 0);
    assertEquals(-1, crate.kind);
    Actor zone = Actor.findActor(1011);
    // Command 12 clears bit 0x1000 of the zone's flags and command 11 sets it.
    Game.triggerActorEvent(1011, 12, 0, 0);
    assertEquals(0, zone.flags & 0x1000);
    Game.triggerActorEvent(1011, 11, 0, 0);
    assertEquals(0x1000, zone.flags & 0x1000);
    // Command 171 makes trigger 1001 send its own event.
    Game.triggerActorEvent(1001, 171, 0, 0);
    assertEquals(Game.getMessage(3), Game.message);
  }

  @Test
  public void thePushZoneShovesAndHurtsThenSwitchesOff() {
    Actor push = Actor.findActor(1003);
    // Zone 1002 switches on the push zone 1003 that it stands in.
    GameHarness.place(1, 690, 200);
    GameHarness.frames(2);
    assertEquals(0x1000, push.flags & 0x1000);
    assertEquals(7, Game.player.health);
    int x = Game.player.posX;
    GameHarness.frames(5);
    // The shove moves the hero toward smaller x within five frames.
    assertTrue(Game.player.posX < x);
    GameHarness.place(1, 500, 200);
    GameHarness.frames(2);
    assertEquals(0, push.flags & 0x1000);
  }

  @Test
  public void watchedBlastAndTimedZonesFire() {
    // Beating the watched actor 601 by zeroing its health fires message 4 on the next frame.
    Actor.findActor(601).health = 0;
    GameHarness.frames(1);
    assertEquals(Game.getMessage(4), Game.message);
    // Zone 1011 fires after every 4 s inside it: some 100 frames.
    GameHarness.place(1, 960, 200);
    GameHarness.frames(110);
    assertEquals(Game.getMessage(6), Game.message);
    Game.message = "";
    for (int i = 0; i < 110 && Game.message.length() == 0; i++) {
      GameHarness.frames(1);
    }
    assertEquals(Game.getMessage(6), Game.message);
    Game.message = "";
    // After a firing, 90 frames bring nothing and 20 more bring the next, so each firing falls
    // between frames 91 and 110 of the period.
    GameHarness.frames(90);
    assertEquals("", Game.message);
    GameHarness.frames(20);
    assertEquals(Game.getMessage(6), Game.message);
  }

  @Test
  public void aBlastFiresTheZoneItStrikes() {
    // Timed crate 302, set down beside zone 1009, goes off 10 s after it was lifted.
    GameHarness.place(1, 310, 270).facing = 1;
    GameHarness.tap(GameHarness.FIRE);
    GameHarness.untilHeroState(14, 20);
    GloftLEGO.game.keyPressed(Canvas.KEY_NUM5);
    GameHarness.frames(1);
    GloftLEGO.game.keyReleased(Canvas.KEY_NUM5);
    GameHarness.frames(10);
    GameHarness.place(1, 200, 270);
    Game.message = "";
    // With 4 s at some 100 frames, 250 frames cover the 10 s fuse.
    GameHarness.frames(250);
    assertEquals(Game.getMessage(5), Game.message);
  }

  @Test
  public void polygonAndAnchoredZonesFire() {
    GameHarness.place(1, 1020, 240);
    GameHarness.frames(1);
    assertEquals(Game.getMessage(7), Game.message);
    Actor enemy = GameHarness.place(601, 400, 280);
    GameHarness.place(1, 420, 290);
    GameHarness.frames(1);
    assertEquals(Game.getMessage(8), Game.message);
    // The anchored zone 1014 sits 40 pixels left of the enemy at 400, so its fixed-point x is 360
    // << 8.
    assertEquals((400 - 40) << 8, Actor.findActor(1014).posX);
  }

  @Test
  public void theHeroDropsIntoThePitAndClimbsOut() {
    GameHarness.place(1, 1040, 275);
    GameHarness.frames(1);
    assertEquals(101, Game.player.state);
    assertTrue(Game.inPit);
    for (int i = 0; i < 40 && Game.player.state == 101; i++) {
      GameHarness.tap(GameHarness.UP);
    }
    assertEquals(5, Game.player.state);
    assertFalse(Game.inPit);
  }

  @Test
  public void theHeroClimbsUpAndDown() {
    GameHarness.place(1, 1130, 240);
    GameHarness.hold(GameHarness.RIGHT, 8);
    assertEquals(131, Game.player.state);
    GameHarness.hold(GameHarness.UP, 10);
    // 20 << 8 is 5120, so the hero must be more than 20 pixels deep after ten frames of UP.
    assertTrue(Game.player.depth > 20 << 8);
    GameHarness.hold(GameHarness.DOWN, 40);
    assertEquals(0, Game.player.state);
    assertFalse(Game.inPit);
  }

  @Test
  public void theKeyPromptShowsUntilItsKeyIsPressed() {
    Actor prompt = Actor.findActor(1019);
    assertTrue(prompt.dead);
    GameHarness.place(1, 1085, 240);
    GameHarness.frames(2);
    assertFalse(prompt.dead);
    // It stands 80 pixels over the hero.
    int x = Game.player.screenX;
    int y = Game.player.screenY - 86;
    assertEquals(0xffffff, GameHarness.pixel(x, y));
    GloftLEGO.game.keyPressed(Canvas.KEY_NUM5);
    GameHarness.frames(1);
    assertFalse(0xffffff == GameHarness.pixel(x, y));
  }

  @Test
  public void theColouredRectangleIsDrawn() {
    Actor zone = Actor.findActor(1007);
    GameHarness.place(1, 850, 200);
    GameHarness.frames(2);
    // The fill colour 0xc82828 is read five pixels in from the zone's screen corner.
    assertEquals(0xc82828, GameHarness.pixel(zone.screenX + 5, zone.screenY + 5));
  }
}
