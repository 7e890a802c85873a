/*
 * Node of a doubly linked list, holding one value with links to the next and previous nodes.
 */
package unnamed;

public final class ListNode {
    public Object value = null;
    public ListNode next = null;
    public ListNode prev = null;

    /**
     * Creates a detached node with both links null.
     */
    public ListNode(Object val) {
        this(val, null, null);
    }

    public ListNode(Object val, ListNode next, ListNode prev) {
        this.value = val;
        this.next = next;
        this.prev = prev;
    }
}
