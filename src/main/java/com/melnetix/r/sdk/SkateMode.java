/*
 * Skate riding modes plus query and reset, each keyed by a char code; fromInt returns null for any
 * unknown code.
 */
package com.melnetix.r.sdk;

public enum SkateMode {


    BEGINNER('B'), NORMAL('N'), PERFORMANCE('P'), QUERY('Q'), RESET('R');

    int value;

    SkateMode(int value) {
        this.value = value;
    }


    public static SkateMode fromInt(int value){
        for(SkateMode i:SkateMode.values()){
            if(i.value == value){
                return i;
            }
        }
        return null;
    }
}
