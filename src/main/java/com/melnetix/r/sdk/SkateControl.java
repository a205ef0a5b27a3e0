/*
 * Enumerates skate control commands, each carrying a one-character code, held as its int char
 * value, and a readonly flag.
 */
package com.melnetix.r.sdk;

public enum SkateControl {
    LOCK('L', false), UNLOCK('U', false), QUERY('Q', false), REMOTE('R', false), REMOTE_CONTROLLER('C', false), PUSH_TO_START('P', false), GO('G', false), BEGINNING('B', false), FAULT('F', false);

    int value;
    boolean readonly;

    SkateControl(int value, boolean readonly) {
        this.value = value;
        this.readonly = readonly;
    }

    /**
     * Linear search over values(); returns null when no command has the code, e.g. 'Z'.
     */
    public static SkateControl fromInt(int value){
        for(SkateControl c:SkateControl.values()){
            if(c.value == value){
                return c;
            }
        }
        return null;
    }
}
