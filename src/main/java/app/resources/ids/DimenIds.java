/*
 * Holds named int values in three series that do not overlap: the lower run from 2131165279 to
 * 2131165468, the upper run from 2131165674 to 2131166079 and the lower 0 run from 2131166081 to
 * 2131166218. Each series rises in field-name order, so no two fields are equal. Like every table
 * in this package, the fields are static and not final, so they are read at run time, cannot be
 * case labels and can be reassigned by any caller.
 */
package app.resources.ids;

public abstract class DimenIds {
  /**
   * The gaps in the upper run vary from 1 to 182, for example dimenUpperA 2131165674 to
   * dimenUpperB 2131165856, so a value cannot be derived from its letter.
   */
  public static int dimenUpperA = 2131165674;
  public static int dimenUpperB = 2131165856;
  public static int dimenUpperC = 2131165863;
  public static int dimenUpperD = 2131165866;
  public static int dimenUpperE = 2131166000;
  public static int dimenUpperF = 2131166001;
  public static int dimenUpperG = 2131166002;
  public static int dimenUpperH = 2131166008;
  public static int dimenUpperI = 2131166011;
  public static int dimenUpperJ = 2131166016;
  public static int dimenUpperK = 2131166017;
  public static int dimenUpperL = 2131166018;
  public static int dimenUpperM = 2131166019;
  public static int dimenUpperN = 2131166020;
  public static int dimenUpperO = 2131166021;
  public static int dimenUpperP = 2131166022;
  public static int dimenUpperQ = 2131166023;
  public static int dimenUpperR = 2131166024;
  public static int dimenUpperS = 2131166025;
  public static int dimenUpperT = 2131166030;
  public static int dimenUpperU = 2131166031;
  public static int dimenUpperV = 2131166037;
  public static int dimenUpperW = 2131166038;
  public static int dimenUpperX = 2131166040;
  public static int dimenUpperY = 2131166078;
  public static int dimenUpperZ = 2131166079;

  // Lower
  public static int dimenLowerA = 2131165279;
  /**
   * The lower 0 series ends at dimenLowerT0 (2131166218), so dimenLowerU to dimenLowerZ have only
   * the plain form.
   */
  public static int dimenLowerA0 = 2131166081;
  public static int dimenLowerB = 2131165280;
  public static int dimenLowerB0 = 2131166085;
  public static int dimenLowerC = 2131165281;
  public static int dimenLowerC0 = 2131166086;
  public static int dimenLowerD = 2131165282;
  public static int dimenLowerD0 = 2131166087;
  public static int dimenLowerE = 2131165283;
  public static int dimenLowerE0 = 2131166099;
  public static int dimenLowerF = 2131165288;
  public static int dimenLowerF0 = 2131166100;
  public static int dimenLowerG = 2131165289;
  public static int dimenLowerG0 = 2131166101;
  public static int dimenLowerH = 2131165291;
  public static int dimenLowerH0 = 2131166102;
  public static int dimenLowerI = 2131165293;
  public static int dimenLowerI0 = 2131166103;
  public static int dimenLowerJ = 2131165296;
  public static int dimenLowerJ0 = 2131166124;
  public static int dimenLowerK = 2131165306;
  public static int dimenLowerK0 = 2131166126;
  public static int dimenLowerL = 2131165321;
  public static int dimenLowerL0 = 2131166155;
  public static int dimenLowerM = 2131165322;
  public static int dimenLowerM0 = 2131166156;
  public static int dimenLowerN = 2131165328;
  public static int dimenLowerN0 = 2131166157;
  /**
   * The jump from dimenLowerN (2131165328) to dimenLowerO (2131165397) is 69, the widest step in
   * the lower run.
   */
  public static int dimenLowerO = 2131165397;
  public static int dimenLowerO0 = 2131166189;
  public static int dimenLowerP = 2131165398;
  public static int dimenLowerP0 = 2131166202;
  public static int dimenLowerQ = 2131165401;
  public static int dimenLowerQ0 = 2131166215;
  public static int dimenLowerR = 2131165402;
  public static int dimenLowerR0 = 2131166216;
  public static int dimenLowerS = 2131165403;
  public static int dimenLowerS0 = 2131166217;
  public static int dimenLowerT = 2131165406;
  public static int dimenLowerT0 = 2131166218;
  public static int dimenLowerU = 2131165410;
  public static int dimenLowerV = 2131165412;
  public static int dimenLowerW = 2131165463;
  public static int dimenLowerX = 2131165465;
  public static int dimenLowerY = 2131165467;
  public static int dimenLowerZ = 2131165468;
}
