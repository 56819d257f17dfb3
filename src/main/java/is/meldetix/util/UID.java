/*
 * Builds a 32-character uppercase hex identifier from three parts, each zero-padded to fixed
 * width. The parts are the identity hash code of a fresh object (8 digits), a random int (8
 * digits) and the current time in milliseconds (16 digits).
 */
package is.meldetix.util;

import java.util.Random;

public final class UID {

  private static final Random random=new Random();
  
  private UID() { }
        
  private static final void pad(StringBuffer s, int n) {
    for (int i=0; i<n; i++) s.append('0');
  }

  public static String getUID() {
    StringBuffer s=new StringBuffer(32);
    Object obj=new Object();
    int hash=obj.hashCode();
    int rand=random.nextInt();
    long time=System.currentTimeMillis();    
    String h=Integer.toHexString(hash).toUpperCase();
    pad(s, 8-h.length());
    s.append(h);
    // A negative int prints as its two's-complement hex, so it already fills all 8 digits and
    // needs no padding.
    h=Integer.toHexString(rand).toUpperCase();
    pad(s, 8-h.length());
    s.append(h);
    h=Long.toHexString(time).toUpperCase();
    pad(s, 16-h.length());
    s.append(h);
    return s.toString();
  }
  
}
