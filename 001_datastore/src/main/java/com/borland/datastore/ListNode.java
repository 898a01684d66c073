/*
 * Singly linked node holding an untyped value and a reference to the following node.
 */
package com.borland.datastore;

class ListNode {
  ListNode next;
  Object value;
}
