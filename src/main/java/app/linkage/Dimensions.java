package app.linkage;

/**
 * Holds a width, height and depth set once in the constructor and read through getters.
 */
public class Dimensions 
{
  private int width, height, depth;

  public Dimensions(int width, int height, int depth)
  {
    this.width = width;
    this.height = height;
    this.depth = depth;
  }
  
  public int getHeight()
  {
    return height;
  }
 
  public int getWidth()
  {
    return width;
  }
 
  public int getDepth()
  {
    return depth;
  }
}
