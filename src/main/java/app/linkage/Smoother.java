package app.linkage;

// Accumulates input and hands it out in steps damped by a running average of the steps.
public class Smoother {

  private float target;
  private float current;
  private float average;

  public Smoother(){}

  public float smooth(final float value,final float degree){
    target+=value;
    float step=(target-current)*degree;
    average+=(step-average)*0.5f;
    if(step > 0f && step > average || step < 0f && step < average)step=average;
    current+=step;
    return step;
  }
}
