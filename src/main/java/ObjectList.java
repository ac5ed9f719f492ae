/**
 * Appends objects to an array that grows by a fixed capacity step when full. A new list starts at
 * length 6 and grows to 12, then 18. reset drops the contents and restarts at length 10, growing
 * to 20, then 30.
 */
public final class ObjectList {
  private int capacity;
  
  Object[] items;
  
  int size;
  
  public final void reset() {
    this.capacity = 10;
    this.items = new Object[this.capacity];
    this.size = 0;
  }
  
  public ObjectList() {
    this.capacity = 6;
    this.items = new Object[this.capacity];
    this.size = 0;
  }
  
  public final void add(Object obj) {
    // grow the backing array by the current capacity step when full
    if (this.size >= this.items.length) {
      Object[] grown = new Object[this.capacity + this.items.length];
      System.arraycopy(this.items, 0, grown, 0, this.items.length);
      this.items = grown;
    } 
    this.items[this.size++] = obj;
  }
}
