/**
 * The 18 achievements. Entries 0..5 clear a world, 6..11 take every level of a world at gold,
 * 12..16 reach the total scores below, and 17 earns all the others.
 */
final class Achievements {
   public static final int[] scoreThresholds = new int[]{20000, 50000, 100000, 200000, 400000};
   /**
    * Per entry the text ids of its title, how to earn it, and its earned text.
    */
   public static final int[][] textIds = new int[18][];

   static {
      for(int i = 0; i < 18; ++i) {
         textIds[i] = new int[]{153 + 3 * i, 154 + 3 * i, 155 + 3 * i};
      }
   }
}
