/*
 * Holds a flat table of named int values, one public static field per name, in an upper-letter set
 * and a lower-letter set where each letter has a plain name and most also have a 0-suffixed name.
 * Callers read the fields by class name; nothing here computes or checks anything. The fields are
 * static but not final, so they are not compile-time constants: javac reads them at run time
 * instead of inlining them, they cannot be switch case labels, and any assignment changes the
 * value that every later reader sees.
 */
package app.resources.ids;

/**
 * Being abstract with no abstract methods, the class cannot be created with new and gives a
 * subclass nothing to supply, so all use goes through the static fields.
 */
public abstract class AttrIds {
  /**
   * Each series rises in field-name order and the series do not overlap: lower runs 2130968641 to
   * 2130968886, this upper run 2130968888 to 2130969092, lower 0 2130969093 to 2130969751 and
   * upper 0 2130969762 to 2130970127, so no two fields share a value.
   */
  public static int attrUpperA = 2130968888;
  /**
   * The upper 0 series stops at attrUpperK0, so the names from attrUpperL to attrUpperZ have only
   * the plain form.
   */
  public static int attrUpperA0 = 2130969762;
  public static int attrUpperB = 2130968890;
  public static int attrUpperB0 = 2130969809;
  public static int attrUpperC = 2130968891;
  public static int attrUpperC0 = 2130969843;
  public static int attrUpperD = 2130968892;
  public static int attrUpperD0 = 2130969844;
  public static int attrUpperE = 2130968894;
  public static int attrUpperE0 = 2130969846;
  public static int attrUpperF = 2130968896;
  public static int attrUpperF0 = 2130969847;
  public static int attrUpperG = 2130968897;
  public static int attrUpperG0 = 2130969848;
  public static int attrUpperH = 2130968898;
  public static int attrUpperH0 = 2130969849;
  public static int attrUpperI = 2130968899;
  public static int attrUpperI0 = 2130969954;
  public static int attrUpperJ = 2130968901;
  public static int attrUpperJ0 = 2130969988;
  public static int attrUpperK = 2130968902;
  public static int attrUpperK0 = 2130970127;
  public static int attrUpperL = 2130968903;
  public static int attrUpperM = 2130968904;
  public static int attrUpperN = 2130968905;
  public static int attrUpperO = 2130968906;
  public static int attrUpperP = 2130968907;
  public static int attrUpperQ = 2130968908;
  public static int attrUpperR = 2130968909;
  public static int attrUpperS = 2130968910;
  public static int attrUpperT = 2130968912;
  public static int attrUpperU = 2130968913;
  public static int attrUpperV = 2130968914;
  public static int attrUpperW = 2130968915;
  /**
   * The step from attrUpperW (2130968915) to attrUpperX (2130968970) is 55, against gaps of 1 or 2
   * before it, so a value cannot be worked out from a letter's position.
   */
  public static int attrUpperX = 2130968970;
  public static int attrUpperY = 2130969091;
  public static int attrUpperZ = 2130969092;

  // Lower
  public static int attrLowerA = 2130968641;
  /**
   * attrLowerA0 is exactly one above attrUpperZ (2130969093 against 2130969092), so in value order
   * the whole lower 0 series comes after the upper run.
   */
  public static int attrLowerA0 = 2130969093;
  public static int attrLowerB = 2130968683;
  public static int attrLowerB0 = 2130969310;
  public static int attrLowerC = 2130968721;
  public static int attrLowerC0 = 2130969311;
  public static int attrLowerD = 2130968724;
  public static int attrLowerD0 = 2130969327;
  public static int attrLowerE = 2130968811;
  public static int attrLowerE0 = 2130969472;
  public static int attrLowerF = 2130968862;
  public static int attrLowerF0 = 2130969473;
  public static int attrLowerG = 2130968863;
  public static int attrLowerG0 = 2130969487;
  public static int attrLowerH = 2130968867;
  public static int attrLowerH0 = 2130969495;
  public static int attrLowerI = 2130968868;
  public static int attrLowerI0 = 2130969498;
  public static int attrLowerJ = 2130968869;
  public static int attrLowerJ0 = 2130969508;
  public static int attrLowerK = 2130968870;
  public static int attrLowerK0 = 2130969515;
  public static int attrLowerL = 2130968871;
  public static int attrLowerL0 = 2130969538;
  public static int attrLowerM = 2130968872;
  public static int attrLowerM0 = 2130969552;
  public static int attrLowerN = 2130968874;
  public static int attrLowerN0 = 2130969556;
  public static int attrLowerO = 2130968875;
  public static int attrLowerO0 = 2130969558;
  public static int attrLowerP = 2130968876;
  public static int attrLowerP0 = 2130969560;
  public static int attrLowerQ = 2130968877;
  public static int attrLowerQ0 = 2130969561;
  public static int attrLowerR = 2130968878;
  public static int attrLowerR0 = 2130969562;
  public static int attrLowerS = 2130968879;
  public static int attrLowerS0 = 2130969567;
  public static int attrLowerT = 2130968880;
  public static int attrLowerT0 = 2130969568;
  public static int attrLowerU = 2130968881;
  public static int attrLowerU0 = 2130969570;
  public static int attrLowerV = 2130968882;
  public static int attrLowerV0 = 2130969571;
  public static int attrLowerW = 2130968883;
  public static int attrLowerW0 = 2130969574;
  public static int attrLowerX = 2130968884;
  public static int attrLowerX0 = 2130969590;
  public static int attrLowerY = 2130968885;
  public static int attrLowerY0 = 2130969607;
  public static int attrLowerZ = 2130968886;
  public static int attrLowerZ0 = 2130969751;
}
