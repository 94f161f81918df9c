// Stand-in for RecyclerViewPager's LoopRecyclerViewPager (only its type is used by the project).
package com.lsjwzh.widget.recyclerviewpager;

/**
 * Extends Object here, not RecyclerViewPager as in the library.
 */
public class LoopRecyclerViewPager {
}
