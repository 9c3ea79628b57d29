/*
 * Twenty-one named int values from stringArrayLowerA to stringArrayLowerU, strictly rising from
 * 2131558433 to 2131558514, held in mutable static fields and read directly by class name.
 */
package app.resources.ids;

public abstract class StringArrayIds {
  /**
   * The steps vary from 1 to 20, for example A to B is 12 and B to C is 1, so values cannot be
   * computed from the letter.
   */
  public static int stringArrayLowerA = 2131558433;
  public static int stringArrayLowerB = 2131558445;
  public static int stringArrayLowerC = 2131558446;
  public static int stringArrayLowerD = 2131558447;
  public static int stringArrayLowerE = 2131558467;
  public static int stringArrayLowerF = 2131558468;
  public static int stringArrayLowerG = 2131558475;
  public static int stringArrayLowerH = 2131558476;
  public static int stringArrayLowerI = 2131558477;
  public static int stringArrayLowerJ = 2131558479;
  public static int stringArrayLowerK = 2131558480;
  public static int stringArrayLowerL = 2131558481;
  public static int stringArrayLowerM = 2131558498;
  public static int stringArrayLowerN = 2131558499;
  public static int stringArrayLowerO = 2131558500;
  public static int stringArrayLowerP = 2131558502;
  public static int stringArrayLowerQ = 2131558504;
  public static int stringArrayLowerR = 2131558507;
  public static int stringArrayLowerS = 2131558508;
  public static int stringArrayLowerT = 2131558513;
  public static int stringArrayLowerU = 2131558514;
}
