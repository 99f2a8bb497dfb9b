/*
 * Growable Object array where set writes at any index, enlarging the backing array when needed and
 * setting size to one past that index.
 */
package app.collections;

public class ObjectArray {
   public Object[] items;
   public int size;

   public ObjectArray() {
      this(64);
   }

   public ObjectArray(int initialCapacity) {
      this.size = 0;
      this.items = new Object[initialCapacity];
   }

   public Object get(int index) {
      return this.items[index];
   }

   public int capacity() {
      return this.items.length;
   }

   public final void resize(int newSize) {
      Object[] items = this.items;
      Object[] resized = (Object[])new Object[newSize];
      System.arraycopy(items, 0, resized, 0, items.length);
      this.items = resized;
   }

   public void set(int index, Object value) {
      // Example: index 10 at capacity 8 grows capacity to max(20, 11) = 20; the default
      // constructor starts at capacity 64.
      if (index >= this.items.length) {
         // Grow so that the index always fits, also from an empty array
         this.resize(Math.max(index * 2, index + 1));
      }

      // Size follows the last index written, not the highest, so set(5) then set(2) leaves size 3.
      this.size = index + 1;
      this.items[index] = value;
   }
}
