/*
 * Lists video and audio codec kinds as enum constants, with no per-constant data.
 */
package app.log;

public enum CodecType {
    MPEG2,
    PRORES,
    H264,
    J2K,
    MPEG4,
    DV,
    VC3,
    V210,
    ALAW,
    AC3,
    MP3,
    MP2,
    DTS,
    PCM_DVD,
    TRUEHD;
}
