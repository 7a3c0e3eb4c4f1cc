package ru.talrolor.furie.rec;

import java.util.Comparator;

/**
 * Orders samples by position using c.b.a_2.a.
 */
public final class RankComparator<T> implements Comparator<T> {
   @Override
   public final int compare(T first, T second) {
      return c.b.a_2.a(((StoreRecord.Sample)first).getPosition(), ((StoreRecord.Sample)second).getPosition());
   }
}
