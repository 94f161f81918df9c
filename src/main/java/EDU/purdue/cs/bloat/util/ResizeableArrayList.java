/*
 * ArrayList that can be grown to a requested length by appending nulls, and that makes clone
 * public.
 */
package EDU.purdue.cs.bloat.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResizeableArrayList extends ArrayList implements Serializable,Cloneable,List {

   public ResizeableArrayList() {
   }

   public ResizeableArrayList(int initialCapacity) {
      super(initialCapacity);
   }

   /**
    * A newSize at or below the current size changes nothing; elements are never removed here.
    */
   public final void ensureSize(int newSize) {
      this.ensureCapacity(newSize);

      // pad with nulls up to the requested size
      while(this.size() < newSize) {
         this.add(null);
      }

   }

   public Object clone() {
      return super.clone();
   }
}
