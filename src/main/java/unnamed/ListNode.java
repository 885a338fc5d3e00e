/*
 * Node of a doubly linked list carrying a reference count, a payload object and a path string.
 */
package unnamed;

class ListNode {
   int refCount;
   Object data;
   String path;
   ListNode next;
   ListNode prev;

}
