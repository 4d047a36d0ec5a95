package app.linkage;

import java.util.Comparator;
import java.util.List;

class ScoreComparator4 implements Comparator<Integer> {

   final List items;
   final MapView source;

   ScoreComparator4(MapView view, List list) {
      this.source = view;
      this.items = list;
   }

   @Override
   public int compare(Integer first, Integer second) {
      try {
         Module2 pipeline = ((ModuleHolder) this.items.get(first)).getModule();
         Module2 pipeline2 = ((ModuleHolder) this.items.get(second)).getModule();
         double d1 = Vectors.magnitude(pipeline);
         double d2 = Vectors.magnitude(pipeline2);
         return Double.compare(d1, d2);
      } catch (Exception ex) {
         ErrorReporter.logException(ex);
      }
      return 0;
   }
}
