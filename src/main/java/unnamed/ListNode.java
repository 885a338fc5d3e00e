package unnamed;

class ListNode {
   int index;
   Object data;
   String label;
   ListNode prev;
   ListNode next;

}
