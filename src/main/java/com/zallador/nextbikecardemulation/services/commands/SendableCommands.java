/*
 * Reply bytes the card emulation service hands to the reader: a two-byte acknowledgement for the
 * select and single-byte commands for every other step. The arrays themselves are returned, not
 * copies.
 */
package com.zallador.nextbikecardemulation.services.commands;

/**
 * Some of the commands the card uses to comunicate.
 */
public class SendableCommands {

    public static final byte[] ACK_SELECT_AID = {(byte) 0x90, (byte) 0x00}; //ACK
    public final static byte[] PLEASE_OPEN_LOCK = new byte[] {'L'};
    public final static byte[] PLEASE_BE_RENTED = new byte[] {'R'};
    public final static byte[] PLEASE_RETURN = new byte[] {'G'};
    public final static byte[] I_AM_FINISHED = new byte[] {'C'};
    public final static byte[] ERROR = new byte[]         {'E'};

    private SendableCommands() {
    }

}
