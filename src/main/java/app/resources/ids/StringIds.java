/*
 * Holds named int values in a lower run from 2131951651 to 2131951932 and an upper run from
 * 2131951933 to 2131951971, each rising in field-name order. The fields are static and not final,
 * so every read fetches the current value.
 */
package app.resources.ids;

public abstract class StringIds {
  /**
   * stringUpperA (2131951933) is exactly one above stringLowerZ (2131951932), so the two runs form
   * one rising sequence with the lower names first.
   */
  public static int stringUpperA = 2131951933;
  public static int stringUpperB = 2131951934;
  public static int stringUpperC = 2131951950;
  public static int stringUpperD = 2131951971;

  // Lower
  public static int stringLowerA = 2131951651;
  public static int stringLowerB = 2131951696;
  public static int stringLowerC = 2131951697;
  public static int stringLowerD = 2131951698;
  public static int stringLowerE = 2131951699;
  public static int stringLowerF = 2131951729;
  public static int stringLowerG = 2131951801;
  public static int stringLowerH = 2131951827;
  public static int stringLowerI = 2131951829;
  public static int stringLowerJ = 2131951879;
  public static int stringLowerK = 2131951890;
  public static int stringLowerL = 2131951891;
  public static int stringLowerM = 2131951892;
  public static int stringLowerN = 2131951893;
  public static int stringLowerO = 2131951894;
  public static int stringLowerP = 2131951895;
  public static int stringLowerQ = 2131951906;
  public static int stringLowerR = 2131951907;
  public static int stringLowerS = 2131951912;
  public static int stringLowerT = 2131951913;
  public static int stringLowerU = 2131951921;
  public static int stringLowerV = 2131951928;
  public static int stringLowerW = 2131951929;
  public static int stringLowerX = 2131951930;
  public static int stringLowerY = 2131951931;
  public static int stringLowerZ = 2131951932;
}
