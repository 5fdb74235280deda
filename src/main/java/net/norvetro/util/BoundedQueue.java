/*
 * A LinkedList that holds at most a fixed positive number of elements: each overridden insertion
 * adds first, then polls from the head until the size fits, so the oldest elements are dropped.
 */
package net.norvetro.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class BoundedQueue
            extends LinkedList
{
  private final int capacity;

  public BoundedQueue(final int queueCapacity)
  {
    super();

    if (queueCapacity <= 0) {
      throw new IllegalArgumentException();
    }

    capacity = queueCapacity;
  }

  private boolean trimToCapacity()
  {
    boolean modified = false;

    while (size() > capacity) {
      poll();
      modified = true;
    }

    return modified;
  }

  public List drain(final int howMuch)
  {
    List result = new ArrayList(howMuch);

    while (result.size() < howMuch && size() > 0) {
      result.add(poll());
    }

    return result;
  }

  public boolean prependAll(Collection c)
  {
    boolean modified = addAll(0, c);
    // Trimming polls from the head, where these elements just went, so overflow drops them first:
    // capacity 3 holding [a,b,c] plus [x,y] gives [x,y,a,b,c], then [a,b,c].
    return trimToCapacity() || modified;
  }

  @Override
  public boolean add(Object o)
  {
    boolean modified = super.add(o);
    // trimToCapacity stands before || so it runs even when the add reported a change.
    return trimToCapacity() || modified;
  }

  @Override
  public boolean addAll(Collection c)
  {
    boolean modified = super.addAll(c);
    return trimToCapacity() || modified;
  }

  @Override
  public boolean offer(Object o)
  {
    boolean modified = super.offer(o);
    return trimToCapacity() || modified;
  }
}
