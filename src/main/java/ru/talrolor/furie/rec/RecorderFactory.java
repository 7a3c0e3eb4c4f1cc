/*
 * A singleton zero-argument Kotlin function that returns a new StoreRecord on each invoke; the 0
 * passed to Lambda is its arity.
 */
package ru.talrolor.furie.rec;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RecorderFactory extends Lambda<StoreRecord> implements Function0<StoreRecord> {
   public static final RecorderFactory instance = new RecorderFactory();

   RecorderFactory() {
      super(0);
   }

   @Override
   public final StoreRecord invoke() {
      return new StoreRecord();
   }
}
