/*
 * Ten named int values rising from drawableLowerA (2131230873) to drawableLowerJ (2131231122),
 * held in mutable static fields and read directly.
 */
package app.resources.ids;

public abstract class DrawableIds {
  public static int drawableLowerA = 2131230873;
  public static int drawableLowerB = 2131231000;
  public static int drawableLowerC = 2131231002;
  public static int drawableLowerD = 2131231086;
  public static int drawableLowerE = 2131231087;
  public static int drawableLowerF = 2131231088;
  public static int drawableLowerG = 2131231097;
  public static int drawableLowerH = 2131231100;
  public static int drawableLowerI = 2131231106;
  public static int drawableLowerJ = 2131231122;
}
