package ru.talrolor.furie.rec;

import java.util.Comparator;

// descending by position; positions closer than 0.1 are ordered by value, descending
final class ScoreComparator implements Comparator<StoreRecord.Sample> {
   public static final ScoreComparator instance = new ScoreComparator();

   @Override
   public final int compare(StoreRecord.Sample first, StoreRecord.Sample second) {
      float diff = second.getPosition() - first.getPosition();
      if(Math.abs(diff) < 0.1D) {
         diff = second.getValue() - first.getValue();
      }

      return diff > 0.0F?1:(diff < 0.0F?-1:0);
   }
}
