package unnamed;

class ListNode {
   int refCount;
   Object data;
   String path;
   ListNode prev;
   ListNode next;

}
