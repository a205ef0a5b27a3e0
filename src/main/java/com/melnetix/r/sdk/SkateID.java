/*
 * Names the skate roles master, slave and blink with char codes '1' to '3'.
 */
package com.melnetix.r.sdk;

public enum SkateID {
    MASTER('1'), SLAVE('2'), BLINK('3');

    int value;

    SkateID(int value) {
        this.value = value;
    }


}
