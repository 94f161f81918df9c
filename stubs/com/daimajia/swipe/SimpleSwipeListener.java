// Stand-in for AndroidSwipeLayout SimpleSwipeListener: told when a SwipeLayout opens.
package com.daimajia.swipe;

public class SimpleSwipeListener {
    public void onOpen(SwipeLayout layout) {
    }
}
