/*
 * Declares seven public int constants in a nested static class, with values increasing by one from
 * s1 to s7.
 */
package com.google.android.gms.ads.a;

public final class a {
    
    // Resource identifiers.
    public static final class a_2 {
        
        /**
         * These are compile-time constants, so Java copies their values into any class that reads
         * them, and those classes must be recompiled after a change.
         */
        public static final int s1 = 2131559201;
        
        public static final int s2 = 2131559202;
        
        public static final int s3 = 2131559203;
        
        public static final int s4 = 2131559204;
        
        public static final int s5 = 2131559205;
        
        public static final int s6 = 2131559206;
        
        public static final int s7 = 2131559207;
    }
    
}
