/*
 * Holds integer pixel-format codes, each named by its trailing comment.
 */
package com.valtalix.connect.video;

public class ConnectAVFourCC {
    public static int SDL_FCC_YV12 = 0x32315659; // YV12
    public static int SDL_FCC_RV16 = 0x36315652; // RV16
    public static int SDL_FCC_RV32 = 0x32335652; // RV32
}
