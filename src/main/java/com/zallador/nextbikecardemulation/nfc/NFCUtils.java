/*
 * Helpers for host card emulation: checking the device feature, recognising a SELECT command APDU,
 * matching the AID it carries, and reading a board computer ID from the command's last four bytes.
 * The byte positions follow the ISO 7816-4 APDU layout: CLA, INS, P1 and P2, then Lc and the data.
 */
package com.zallador.nextbikecardemulation.nfc;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import timber.log.Timber;

public class NFCUtils {

    /**
     * Only the INS and P1 bytes of this header are compared against incoming commands.
     */
    private static final byte[] SELECT_AID_COMMAND =  {(byte)0x00, // CLA Class
            (byte)0xA4, // INS Instruction
            (byte)0x04, // P1  Parameter 1
            (byte)0x00}; // P2  Parameter 2

    private static final int CLA_POS = 0;
    private static final int INS_POS = 1;
    private static final int P1_POS = 2;
    private static final int P2_POS = 3;
    private static final int LC_POS = 4;
    /**
     * The AID starts right after the Lc byte, and Lc holds its length.
     */
    private static final int AID_POS_START = 5;



    public static boolean canEmulateCard(final Context applicationContext) {
        // Asks the package manager for the HCE system feature; false means the device cannot act
        // as a card.
        boolean canEmulate = applicationContext.getPackageManager().hasSystemFeature("android.hardware.nfc.hce");
        Timber.d("Can emulate cards: %b", canEmulate);
        return canEmulate;
    }

    /**
     * INS and P1 bytes in APDU have to be equal to those of SELECT_AID_COMMAND
     * @return true if command is an SELECT APDU command
     */
    public static boolean isSelectAPDUCommand(byte [] commandApdu) {
        boolean result;
        // A null array, or one too short to hold INS and P1, counts as not a SELECT command; CLA
        // and P2 are never checked.
        if (commandApdu != null) {
            try {
                result = (commandApdu[INS_POS] == SELECT_AID_COMMAND[INS_POS]) && (commandApdu[P1_POS] == SELECT_AID_COMMAND[P1_POS]);
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * @return true if the AID in the command APDU equals the AID in the pridaria card
     */
    public static boolean isCorrectAIDInAPDUSelectCommand(byte [] commandApdu, byte [] pridaRiaAIDInPridaRiaCard) {
        boolean result;
        try {
            // Lc gives the AID length. For a command 00 A4 04 00 07 followed by seven bytes, a
            // 7-byte array is copied from index 5 and compared byte by byte. A command holding
            // fewer bytes than Lc says fails the copy and yields false.
            byte [] aidInAPDU = new byte [commandApdu[LC_POS]];
            System.arraycopy(commandApdu, AID_POS_START, aidInAPDU, 0, aidInAPDU.length);
            result = Arrays.equals(aidInAPDU, pridaRiaAIDInPridaRiaCard);
        } catch (ArrayIndexOutOfBoundsException e){
            result = false;
        }
        return result;
    }

    public static byte[] getBcIdRangeFromApdu(byte[] commandApdu) {
        // Takes the last four bytes whatever precedes them; for example, a command ending in 00 00
        // 01 02 yields exactly those four bytes.
        return Arrays.copyOfRange(commandApdu, commandApdu.length - 4, commandApdu.length);
    }

    public static int fromBigEndian(byte[] b) {
        final ByteBuffer buf = ByteBuffer.wrap(b);
        buf.order(ByteOrder.BIG_ENDIAN);
        int val = 0;
        // Each getInt consumes four bytes, so a 4-byte input is read once: 00 00 01 02 gives 258.
        while (buf.hasRemaining()) {
            val = buf.getInt();
        }
        return val;
    }

    public static int getBoardcomputerIdFromApdu(byte [] commandApdu) {
       // Combines the two steps, returning the trailing four bytes read big-endian as a signed
       // int.
       return fromBigEndian(getBcIdRangeFromApdu(commandApdu));
    }
}
