package app.linkage;

public class Scene extends BaseAccessor {

   public Scene() {
      super(Strings.cs(2734));
   }
}
