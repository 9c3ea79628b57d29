/*
 * Three rising int values held in mutable static fields.
 */
package app.resources.ids;

public abstract class LayoutIds {
  public static int layoutLowerA = 2131427330;
  public static int layoutLowerB = 2131427372;
  public static int layoutLowerC = 2131427384;
}
