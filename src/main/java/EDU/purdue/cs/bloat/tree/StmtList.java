/*
 * Keeps a LinkedList of bd statements whose removal routes all lead to aW: clear walks the list
 * first, the two remove overloads act on what was actually dropped, removeAll loops over
 * remove(Object), and set treats a replaced statement like a removed one. So aW runs once per
 * element that leaves the list. Iteration is handed to bi and bh, which receive this list together
 * with the plain LinkedList iterator.
 */
package EDU.purdue.cs.bloat.tree;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Statement list for a Tree. Every removal path on the list calls aW on the statement it drops,
 * and its iterators are wrapped in bi and bh bound to this list.
 */
class StmtList extends LinkedList {

   final Tree tree;

   StmtList(Tree tree) {
      this.tree = tree;
   }

   /**
    * aW runs on every statement before the underlying list is emptied.
    */
   public void clear() {
      // Walks with this.iterator(), so the traversal goes through bi. Only after every aW call
      // does super.clear empty the list, so an exception from aW leaves the list unchanged.
      Iterator iter = this.iterator();

      while(iter.hasNext()) {
         bd stmt = (bd)iter.next();
         stmt.aW();
      }

      super.clear();
   }

   public Iterator iterator() {
      Iterator iterx = super.iterator();
      return new bi(this, iterx);
   }

   public ListIterator listIterator() {
      // Delegates to the indexed form, so both entry points return a bh wrapper, here starting at
      // position 0.
      return this.listIterator(0);
   }

   public ListIterator listIterator(int index) {
      ListIterator iterx = super.listIterator(index);
      return new bh(this, iterx);
   }

   /**
    * aW runs only for a non-null removed element.
    */
   public Object remove(int index) {
      // LinkedList throws IndexOutOfBoundsException for a bad index before anything is cast or
      // passed to aW.
      Object o = super.remove(index);
      if(o != null) {
         bd stmt = (bd)o;
         stmt.aW();
      }

      return o;
   }

   /**
    * aW runs only when an element was actually removed, and the argument is then cast to bd.
    */
   public boolean remove(Object o) {
      boolean b = super.remove(o);
      if(b) {
         bd stmt = (bd)o;
         stmt.aW();
      }

      return b;
   }

   public boolean removeAll(Collection collection) {
      boolean modified = false;
      // Removing from this list while iterating it would throw ConcurrentModificationException, so
      // passing the list itself goes through clear instead.
      if(collection != this) {
         Iterator iter = collection.iterator();

         while(iter.hasNext()) {
            Object o = iter.next();
            // Goes through remove(Object), so each match reaches aW. Each occurrence in the
            // argument removes one copy: a list [s, s] with the collection [s, s] ends empty and
            // returns true.
            boolean result = this.remove(o);
            // modified latches at true once any removal succeeds and never goes back to false.
            if(result || modified) {
               modified = true;
            }
         }

         return modified;
      } else {
         // The size is read before clearing, so a non-empty list reports true and an empty one
         // reports false.
         modified = this.size() > 0;
         this.clear();
         return modified;
      }
   }

   public boolean retainAll(Collection collection) {
      boolean modified = false;
      // Retaining against itself keeps every element and reports no change.
      if(collection != this) {
         Iterator iter = this.iterator();

         while(iter.hasNext()) {
            if(!collection.contains(iter.next())) {
               modified = true;
               // Removal goes through the iterator returned by iterator(), which is the bi
               // wrapper, not through remove(Object).
               iter.remove();
            }
         }
      }

      return modified;
   }

   /**
    * When the same statement is stored again it is not passed to aW. An index past the end falls
    * through to super.set, which throws.
    */
   public Object set(int index, Object element) {
      if(index < this.size()) {
         // A negative index makes get throw before super.set is reached.
         bd stmt = (bd)this.get(index);
         // Identity, not equals, decides whether the old statement is passed to aW.
         if(stmt != element) {
            stmt.aW();
         }
      }

      return super.set(index, element);
   }
}
