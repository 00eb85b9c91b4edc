/*
 * Holds key codes and two other values as mutable public static ints. keyZero is the character
 * code of '0', which is 48.
 */
package hello;

public class  KeyCodes {
     public static int keyLeftSoft = -6;
     public static int keyRightSoft = -7;
     public static int keyFire = -5;
     public static int keyUp = -11;
     public static int keyZero = 0 + '0'; 
     public static int keyTwo = 2; 
     public static int keyFive = 5;
     public static int keyOne = 1;
     public static int keySix = 6;
     public static int valueA = 176;
     public static int valueB = 204;
}
