/*
 * Doubly linked list with head and tail references. add appends in constant time, find walks from
 * the head comparing values with equals, and remove unlinks the first match while keeping head and
 * tail on the ends.
 */
package unnamed;

public final class NodeList {

    public ListNode head = null;
    private ListNode tail = null;

    public final ListNode getNext(ListNode node) {
        if (node != null) {
            return node.next;
        }
        return null;
    }

    /**
     * If either end is missing, the list is treated as empty and restarted with one node.
     */
    public final void add(Object value) {
        if (head == null || tail == null) {
            head = new ListNode(value);
            tail = head;
        } else {
            tail.next = new ListNode(value);
            if (tail.next != null) {
                tail.next.prev = tail;
                tail = tail.next;
            }
        }
    }

    public final ListNode find(Object value) {
        ListNode node;
        node = head;
        if (node == null) {
            node = null;
        } else {
            // Stored values must be non-null, since equals is called on them; the result is null
            // when nothing matches.
            while (node != null && !node.value.equals(value)) {
                node = node.next;
            }
        }
        return node;
    }

    /**
     * Handles three cases: a node with a successor, a last node with a predecessor, and a lone
     * node, which clears both ends. A value not in the list changes nothing.
     */
    public final void remove(Object value) {
        ListNode n = find(value);
        if (n != null) {
            if (n.next != null) {
                if (head == n) {
                    head = n.next;
                }
                if (n.prev != null) {
                    n.prev.next = n.next;
                    n.next.prev = n.prev;
                } else {
                    n.next.prev = null;
                }
            } else if (n.prev != null) {
                if (n == tail) {
                    tail = n.prev;
                }
                n.prev.next = null;
            } else if (head == tail && head == n) {
                tail = null;
                head = null;
            }
        }
    }
}
