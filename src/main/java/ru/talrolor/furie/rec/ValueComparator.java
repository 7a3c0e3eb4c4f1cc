/*
 * An ascending comparator on sample position. Elements are cast to StoreRecord.Sample, so other
 * types throw ClassCastException, and the boxed Float comparison puts NaN last.
 */
package ru.talrolor.furie.rec;

import java.util.Comparator;

/**
 * Orders samples by position using compareValues.
 */
public final class ValueComparator<T> implements Comparator<T> {
   @Override
   public final int compare(T first, T second) {
      return kotlin.comparisons.ComparisonsKt.compareValues(((StoreRecord.Sample)first).getPosition(), ((StoreRecord.Sample)second).getPosition());
   }
}
