/*
 * Holds named int values in a lower run from 2131361930 to 2131362204 and an upper run from
 * 2131362207 to 2131362439. Each run rises in field-name order, and every upper value is above
 * every lower one. The upper run ends at viewUpperY. As static fields that are not final, they are
 * read at run time and cannot be switch case labels.
 */
package app.resources.ids;

public abstract class ViewIds {
  /**
   * viewUpperA sits three above viewLowerZ (2131362207 against 2131362204), so sorting by value
   * keeps the lower names first.
   */
  public static int viewUpperA = 2131362207;
  public static int viewUpperB = 2131362214;
  public static int viewUpperC = 2131362216;
  public static int viewUpperD = 2131362220;
  public static int viewUpperE = 2131362223;
  public static int viewUpperF = 2131362224;
  public static int viewUpperG = 2131362225;
  public static int viewUpperH = 2131362226;
  public static int viewUpperI = 2131362227;
  public static int viewUpperJ = 2131362228;
  public static int viewUpperK = 2131362229;
  public static int viewUpperL = 2131362230;
  public static int viewUpperM = 2131362232;
  public static int viewUpperN = 2131362339;
  public static int viewUpperO = 2131362350;
  public static int viewUpperP = 2131362351;
  public static int viewUpperQ = 2131362406;
  public static int viewUpperR = 2131362407;
  public static int viewUpperS = 2131362409;
  public static int viewUpperT = 2131362410;
  public static int viewUpperU = 2131362411;
  public static int viewUpperV = 2131362412;
  public static int viewUpperW = 2131362413;
  public static int viewUpperX = 2131362414;
  public static int viewUpperY = 2131362439;

  // Lower
  public static int viewLowerA = 2131361930;
  public static int viewLowerB = 2131361941;
  public static int viewLowerC = 2131361943;
  public static int viewLowerD = 2131361953;
  public static int viewLowerE = 2131361981;
  public static int viewLowerF = 2131361982;
  /**
   * viewLowerF (2131361982) to viewLowerG (2131362101) is a step of 119, so the values are not a
   * dense sequence.
   */
  public static int viewLowerG = 2131362101;
  public static int viewLowerH = 2131362135;
  public static int viewLowerI = 2131362168;
  public static int viewLowerJ = 2131362169;
  public static int viewLowerK = 2131362170;
  public static int viewLowerL = 2131362173;
  public static int viewLowerM = 2131362175;
  public static int viewLowerN = 2131362176;
  public static int viewLowerO = 2131362178;
  public static int viewLowerP = 2131362185;
  public static int viewLowerQ = 2131362193;
  public static int viewLowerR = 2131362195;
  public static int viewLowerS = 2131362196;
  public static int viewLowerT = 2131362197;
  public static int viewLowerU = 2131362198;
  public static int viewLowerV = 2131362200;
  public static int viewLowerW = 2131362201;
  public static int viewLowerX = 2131362202;
  public static int viewLowerY = 2131362203;
  public static int viewLowerZ = 2131362204;
}
