/*
 * Holds named int values in a lower run from 2132017509 to 2132018376 and an upper run of three
 * from 2132018400 to 2132018443, each rising in field-name order. As mutable static fields, they
 * are read at run time and cannot be case labels.
 */
package app.resources.ids;

public abstract class StyleIds {
  /**
   * Every upper value is above styleLowerZ (2132018376), since styleUpperA is 2132018400, so
   * sorting by value puts all lower names first.
   */
  public static int styleUpperA = 2132018400;
  public static int styleUpperB = 2132018435;
  public static int styleUpperC = 2132018443;

  // Lower
  public static int styleLowerA = 2132017509;
  public static int styleLowerB = 2132017589;
  public static int styleLowerC = 2132017772;
  public static int styleLowerD = 2132017829;
  public static int styleLowerE = 2132017835;
  public static int styleLowerF = 2132017843;
  public static int styleLowerG = 2132017845;
  public static int styleLowerH = 2132017849;
  public static int styleLowerI = 2132017851;
  public static int styleLowerJ = 2132017857;
  public static int styleLowerK = 2132018111;
  public static int styleLowerL = 2132018112;
  public static int styleLowerM = 2132018113;
  public static int styleLowerN = 2132018120;
  public static int styleLowerO = 2132018121;
  public static int styleLowerP = 2132018235;
  public static int styleLowerQ = 2132018288;
  public static int styleLowerR = 2132018334;
  public static int styleLowerS = 2132018335;
  public static int styleLowerT = 2132018343;
  public static int styleLowerU = 2132018357;
  public static int styleLowerV = 2132018367;
  public static int styleLowerW = 2132018368;
  public static int styleLowerX = 2132018371;
  public static int styleLowerY = 2132018375;
  public static int styleLowerZ = 2132018376;
}
