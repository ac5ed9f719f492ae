import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The actor lists that the whole game walks: list 0 kept in draw order, lookup by id with its
 * one-entry cache, unlinking, and the re-sort of actors that moved.
 */
public class ActorListsTest {
  /**
   * Actor lists and the id cache are static, so each test starts with six empty lists and a cached
   * id that no test asks for.
   */
  @Before
  public void emptyLists() {
    for (int list = 0; list < 6; list++) {
      Actor.lists[list] = null;
    }
    Actor.lastId = Integer.MIN_VALUE;
  }

  /** A shape actor (kind 29) with this id at pixel x, y. */
  private static Actor actorAt(int id, int x, int y) {
    Actor actor = new Actor();
    actor.setupFromParams(new int[] {29, id, x, y, 0, 10, 10});
    return actor;
  }

  private static String order() {
    StringBuffer ids = new StringBuffer();
    for (Actor actor = Actor.lists[0]; actor != null; actor = actor.next) {
      ids.append(actor.id).append(' ');
    }
    return ids.toString().trim();
  }

  @Test
  public void listZeroStaysInDrawOrderAndOtherListsTakeTheHead() {
    // List 0 is kept ordered by y, not by insertion: y 200, 100 and 150 give ids 2 3 1.
    Actor.insertIntoList(actorAt(1, 0, 200), 0);
    Actor.insertIntoList(actorAt(2, 0, 100), 0);
    Actor.insertIntoList(actorAt(3, 0, 150), 0);
    assertEquals("2 3 1", order());
    Actor a = actorAt(4, 0, 100);
    Actor b = actorAt(5, 0, 50);
    // Lists other than 0 take each actor at the head, so b, inserted last, comes first.
    Actor.insertIntoList(a, 2);
    Actor.insertIntoList(b, 2);
    assertSame(b, Actor.lists[2]);
    assertSame(a, b.next);
  }

  @Test
  public void findByIdSearchesEveryListAndKeepsItsLastAnswer() {
    Actor zone = actorAt(7, 0, 0);
    Actor.insertIntoList(zone, 2);
    assertSame(zone, Actor.findActor(7));
    // Ids of 0 and below find nothing.
    assertNull(Actor.findActor(0));
    assertNull(Actor.findActor(-20));
    // A miss is cached too: an actor added under that id is not seen until another id is asked.
    assertNull(Actor.findActor(8));
    Actor.insertIntoList(actorAt(8, 0, 0), 0);
    assertNull(Actor.findActor(8));
    // Asking for 7 replaces the cached miss for 8, so the next lookup of 8 searches again.
    assertSame(zone, Actor.findActor(7));
    assertNotNull(Actor.findActor(8));
    // findInList looks in the one list only; 8 is in list 0.
    assertSame(zone, Actor.findInList(7, 2));
    assertNull(Actor.findInList(8, 2));
  }

  @Test
  public void unlinkJoinsTheNeighboursAndRemoveForgetsTheActor() {
    Actor first = actorAt(1, 0, 10);
    Actor middle = actorAt(2, 0, 20);
    Actor last = actorAt(3, 0, 30);
    Actor.insertIntoList(first, 0);
    Actor.insertIntoList(middle, 0);
    Actor.insertIntoList(last, 0);
    middle.unlink();
    assertEquals("1 3", order());
    // Unlinking the head makes its successor the head of list 0.
    first.unlink();
    assertEquals("3", order());
    assertSame(last, Actor.findActor(3));
    // Id 3 was the last answer found, yet after remove it is not returned from the cache.
    last.remove();
    assertNull(Actor.lists[0]);
    assertNull(Actor.findActor(3));
  }

  @Test
  public void refreshMovedPutsMovedActorsBackInOrder() {
    Actor a = actorAt(1, 0, 10);
    Actor b = actorAt(2, 0, 20);
    Actor c = actorAt(3, 0, 30);
    Actor.insertIntoList(a, 0);
    Actor.insertIntoList(b, 0);
    Actor.insertIntoList(c, 0);
    Actor.refreshMoved(0);
    // Positions are in 1/256 pixel: a at y 40 now lies below b and c at 20 and 30.
    a.posY = 40 << 8;
    Actor.refreshMoved(0);
    assertEquals("2 3 1", order());
    c.posY = 5 << 8;
    // A change of x alone does not reorder; c's y of 5 puts it first.
    b.posX = 99 << 8;
    Actor.refreshMoved(0);
    assertEquals("3 2 1", order());
  }
}
