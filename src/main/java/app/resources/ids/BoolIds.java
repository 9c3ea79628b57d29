/*
 * Six named int values that rise from boolLowerA to boolLowerF, held in mutable static fields and
 * read directly.
 */
package app.resources.ids;

public abstract class BoolIds {
  public static int boolLowerA = 2131099738;
  public static int boolLowerB = 2131100539;
  public static int boolLowerC = 2131100564;
  public static int boolLowerD = 2131100591;
  public static int boolLowerE = 2131100592;
  public static int boolLowerF = 2131100595;
}
