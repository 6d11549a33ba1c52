/*
 * processCommandApdu compares these patterns whole with Arrays.equals, so a command matches only
 * if its length and every byte agree. AID is checked inside a select APDU.
 */
package com.zallador.nextbikecardemulation.services.commands;

/*
 * Some of the commands the card can receive.
 */
public class ReceivableCommands {

    public final static byte[] ASKING_FOR_CODE = new byte[]{(byte) 0x3f};
    public final static byte[] TRANSACTION_COMPLETED = new byte[]{(byte) 'O'};
    public final static byte[] TRANSACTION_ERROR = new byte[]{(byte) 'C'};
    public final static byte[] AID = {(byte) 0xF2, (byte) 0x22, (byte) 0x22,
            (byte) 0x22, (byte) 0x21};

    private ReceivableCommands() {
    }
}
