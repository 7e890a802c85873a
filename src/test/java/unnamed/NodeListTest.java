/*
 * Covers NodeList's remove in each position and checks the prev links after each change. walk()
 * reads values forward through getNext and back through prev, and the two readings must match,
 * which catches a head, tail or neighbour link left stale.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** NodeList's removal cases: a middle node, the head, the tail, a lone node and a value not held. */
class NodeListTest {

  /**
   * Walks forward, then back from the last node reached, building the same string both ways.
   */
  private static String walk(NodeList list) {
    StringBuilder forward = new StringBuilder();
    ListNode last = null;
    for (ListNode n = list.head; n != null; n = list.getNext(n)) {
      forward.append(n.value);
      last = n;
    }
    StringBuilder back = new StringBuilder();
    for (ListNode n = last; n != null; n = n.prev) {
      back.insert(0, n.value);
    }
    assertEquals(forward.toString(), back.toString(), "the links agree both ways");
    return forward.toString();
  }

  @Test
  void removeUnlinksTheFirstMatchAndKeepsBothEnds() {
    NodeList list = new NodeList();
    for (String s : new String[] {"a", "b", "c", "d"}) {
      list.add(s);
    }
    // Removing a value that is not held leaves the list as it was.
    list.remove("x");
    assertEquals("abcd", walk(list));
    list.remove("b");
    assertEquals("acd", walk(list));
    list.remove("a");
    assertEquals("cd", walk(list));
    assertNull(list.head.prev);
    list.remove("d");
    assertEquals("c", walk(list));
    list.add("e");
    // Adding after the tail was removed must link to c, so the tail pointer moved back.
    assertEquals("ce", walk(list), "the tail moved back to c");
    list.remove("e");
    list.remove("c");
    // Removing the last node empties the list, and a later add starts it again.
    assertNull(list.head);
    list.add("f");
    assertEquals("f", walk(list));
    assertNull(list.find("c"));
  }
}
