/*
 * Emulates a contactless card for a reader, walking each exchange through a state machine in
 * processCommandApdu. After the reader selects the expected AID and asks for a code, the service
 * queries the backend through an Observable. LockCodeSubscriber then queues reader instructions on
 * a stack and pushes the code with sendResponseApdu. The reader's acknowledgement starts popping
 * those instructions and ends with a finished reply. Errors, a rejected code or onDeactivated
 * return the state to WAITING_FOR_AID, and every step updates the shared notification.
 */
package com.zallador.nextbikecardemulation.services;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.PowerManager;

import com.zallador.nextbikecardemulation.backend.LockCodeRepo;
import com.zallador.nextbikecardemulation.data.CodeResponse;
import com.zallador.nextbikecardemulation.data.ILockDataSource;
import com.zallador.nextbikecardemulation.data.ILoginDataSource;
import com.zallador.nextbikecardemulation.data.LoginDataSource;
import com.zallador.nextbikecardemulation.nfc.NFCUtils;
import com.zallador.nextbikecardemulation.notifications.StatusNotificationManager;
import com.zallador.nextbikecardemulation.services.commands.ReceivableCommands;
import com.zallador.nextbikecardemulation.services.commands.SendableCommands;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import rx.Observable;
import rx.Subscriber;

import timber.log.Timber;

public class NFCApduService extends HostApduService {


    /**
     * This is static, so it counts every instance created in this process. It is used only for the
     * log line in logInstanceNumber.
     */
    static int instanceCount = 0;
    int instanceNumber;
    TransactionStates transactionState = TransactionStates.WAITING_FOR_AID;
    /**
     * LockCodeSubscriber fills this from an InstructionSets list, and it is popped once per reader
     * command, so the last list entry goes out first.
     */
    Stack<byte[]> instructions = new Stack<>();
    private ILoginDataSource loginDataSource;
    private StatusNotificationManager notificationManager;
    /**
     * Parsed from the select APDU and passed to the backend as its decimal string, e.g. 4711
     * becomes "4711".
     */
    private int boardcomputerId;
    private PowerManager.WakeLock screenOnWakeLock;
    /**
     * A timed hold that onDeactivated takes for five seconds as screenOnWakeLock is released.
     */
    private PowerManager.WakeLock tempWakeLock;
    /**
     * onCreate replaces this with LockCodeRepo. Until then each call logs an error, and
     * getCodeForBike emits one CodeResponse built from false and empty strings.
     */
    private ILockDataSource lockDataSource = new ILockDataSource() {
        @Override
        public Observable<CodeResponse> getCodeForBike(String loginKey, String boardcomputerId) {
            Timber.e("THIS SHOULD NOT HAVE HAPPEND");
            return Observable.just(new CodeResponse(false, "", "", ""));
        }

        @Override
        public void codeNotCorrect(String loginKey, String boardcomputerId) {
            Timber.e("THIS SHOULD NOT HAVE HAPPEND");
        }
    };
    /**
     * The last code from the backend, shown in the success notification; it is null until
     * sendLockCode runs.
     */
    public String code = null;

    @Override
    public void onCreate() {
        // Must run before the acquire below, which needs screenOnWakeLock to exist.
        setUpPowerService(getApplicationContext());
        // Keeps the screen on during the exchange; onDeactivated releases it and each select takes
        // it again.
        screenOnWakeLock.acquire();
        super.onCreate();
        loginDataSource = new LoginDataSource(getApplicationContext());
        lockDataSource = new LockCodeRepo(getApplicationContext());
        notificationManager = new StatusNotificationManager(getApplicationContext());
        logInstanceNumber();
    }

    private void setUpPowerService(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOnWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK,
                "WakeLock");
        // Held once at most, so one release ends it and a release while not held does nothing.
        screenOnWakeLock.setReferenceCounted(false);
        tempWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK,
                "WakeLock");
    }

    private void logInstanceNumber() {
        instanceNumber = ++instanceCount;
        Timber.d("Created Instance %d", instanceNumber);
    }

    /**
     * Gets called when the reader sends an APDU while this HostApduService is active.
     *
     * @param commandApdu The APDU that was sent by the reader.
     * @param extras      Extra information about the NFC communication.
     * @return A byte-array with the answer to the reader's APDU.
     */
    @Override
    @DebugLog
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        byte[] result = null;
        // Login data is re-read on every command, so a login or logout made mid-exchange takes
        // effect at once. Without a key the reply is ERROR and the state is left unchanged.
        loginDataSource.refreshLoginData();
        if (!loginDataSource.loginkeyIsPresent()) {
            notificationManager.setLoginRequired();
            return SendableCommands.ERROR;
        }
        switch (transactionState) {
            case WAITING_FOR_AID: {
                // Any other command, or a select for another AID, leaves result null and the state
                // unchanged.
                if (!NFCUtils.isSelectAPDUCommand(commandApdu) || !NFCUtils.isCorrectAIDInAPDUSelectCommand(commandApdu, ReceivableCommands.AID)) {
                    break;
                }
                try {
                    // If parsing the id fails, the reply is ERROR and the state stays
                    // WAITING_FOR_AID, so the reader must select again.
                    boardcomputerId = NFCUtils.getBoardcomputerIdFromApdu(commandApdu);
                    notificationManager.showLoadingNotification();
                    screenOnWakeLock.acquire();
                    transactionState = TransactionStates.WAITING_FOR_LOCKCODE_QUESTION;
                    result = SendableCommands.ACK_SELECT_AID;
                } catch (Exception ex) {
                    return SendableCommands.ERROR;
                }
                break;
            }
            case WAITING_FOR_LOCKCODE_QUESTION: {
                if (Arrays.equals(ReceivableCommands.ASKING_FOR_CODE, commandApdu)) {
                    // Result stays null here, which tells HostApduService that the reply will come
                    // later through sendResponseApdu from LockCodeSubscriber.
                    requestLockcode(loginDataSource.getLoginKey(), String.valueOf(boardcomputerId));
                    transactionState = TransactionStates.WAITING_FOR_CODE_ACK;
                    notificationManager.setApiLoading();
                } else {
                    result = SendableCommands.ERROR;
                }
                break;
            }
            case WAITING_FOR_CODE_ACK: {
                // Any reply other than 'O' counts as a rejected code: the backend is told, the
                // lending is marked failed and the exchange restarts.
                if (Arrays.equals(ReceivableCommands.TRANSACTION_COMPLETED, commandApdu)) {
                    transactionState = TransactionStates.SENDING_COMMANDS;
                } else {
                    lockDataSource.codeNotCorrect(loginDataSource.getLoginKey(), String.valueOf(boardcomputerId));
                    notificationManager.setLendingFailed();
                    transactionState = TransactionStates.WAITING_FOR_AID;
                    return SendableCommands.ERROR;
                }
            }
            // acknowledged code: continue with sending the queued instructions
            case SENDING_COMMANDS: {
                // Each command in this state pops one instruction, whatever its content. For
                // RENT_BIKE, the 'O' gets 'R' and the next command gets 'L'. The one after that
                // finds the stack empty and gets I_AM_FINISHED.
                if (instructions.empty()) {
                    notificationManager.setLendingSuccess(code);
                    transactionState = TransactionStates.CODE_SENT;
                    result = SendableCommands.I_AM_FINISHED;
                } else {
                    result = instructions.pop();
                }
                break;
            }
            case CODE_SENT: {
                // A repeated 'O' after finishing gets I_AM_FINISHED again. Anything else gets
                // ERROR, and the state stays CODE_SENT until deactivation.
                if (Arrays.equals(ReceivableCommands.TRANSACTION_COMPLETED, commandApdu)) {
                    notificationManager.setLendingSuccess(code);
                    result = SendableCommands.I_AM_FINISHED;
                } else {
                    result = SendableCommands.ERROR;
                }
            }

        }

        return result;
    }

    @DebugLog
    @Override
    public void onDeactivated(int reason) {
        Timber.d("Connection deactivated for the reason: %s",
                reason == DEACTIVATION_LINK_LOSS ? "DEACTIVATION_LINK_LOSS" : "DEACTIVATION_DESELECTED");
        transactionState = TransactionStates.WAITING_FOR_AID;
        // LOADING means the backend query was still pending when the link ended, so that lending
        // is reported as failed. Any other message stays as it is.
        if (notificationManager.getState() == StatusNotificationManager.DisplayedNotificationState.LOADING) {
            notificationManager.setLendingFailed();
        }
        // The timed acquire keeps the screen on for five more seconds after the release below and
        // ends by itself.
        tempWakeLock.acquire(5000);
        screenOnWakeLock.release();
    }


    private void sendLockCode(String code) {
        this.code = code;
        // The code must have at least four characters. Only the first four are sent, each cast to
        // one byte after a fixed leading byte, so "1234" goes out as five bytes.
        char[] codeAsCharArray = code.toCharArray();
        // Set before sending so the reader's reply to the code is handled in WAITING_FOR_CODE_ACK.
        transactionState = TransactionStates.WAITING_FOR_CODE_ACK;
        byte[] codeToSend = {(byte) 0x43, (byte) codeAsCharArray[0], (byte) codeAsCharArray[1], (byte) codeAsCharArray[2], (byte) codeAsCharArray[3]};
        sendResponseApdu(codeToSend);
    }

    /**
     * Ends the exchange: the reader's next command is taken as a new select.
     */
    private void sendBackendError() {
        notificationManager.setAlreadyLentBySomeElse();
        transactionState = TransactionStates.WAITING_FOR_AID;
        sendResponseApdu(SendableCommands.ERROR);
    }

    private void requestLockcode(String loginKey, String boardcomputerId) {
        // LockCodeSubscriber delivers the outcome: onNext sends the code and onError sends ERROR.
        lockDataSource.getCodeForBike(loginKey, boardcomputerId)
                .subscribe(new LockCodeSubscriber());
    }

    /**
     * Normal order is WAITING_FOR_AID, WAITING_FOR_LOCKCODE_QUESTION, WAITING_FOR_CODE_ACK,
     * SENDING_COMMANDS, CODE_SENT.
     */
    enum TransactionStates {
        WAITING_FOR_AID,
        WAITING_FOR_LOCKCODE_QUESTION,
        WAITING_FOR_BACKEND,
        WAITING_FOR_CODE_ACK,
        SENDING_COMMANDS,
        CODE_SENT
    }

    /**
     * Receives the backend result for one code request, then reads and changes the service's
     * state, stack and code fields.
     */
    private class LockCodeSubscriber extends Subscriber<CodeResponse> {

        @Override
        public void onCompleted() {
            Timber.d("LockCodeSubscriber -> onCompleted");
        }

        @Override
        public void onError(Throwable e) {
            Timber.e(e, "LockCodeSubscriber -> onError");
            sendBackendError();
        }

        @Override
        public void onNext(CodeResponse lockCode) {
            // An answer that comes after the link was lost belongs to no exchange any more.
            if (transactionState == TransactionStates.WAITING_FOR_AID) {
                return;
            }
            // The instructions are queued before the code goes out, so the reader's 'O' finds them.
            // Those left over from an exchange that ended early are dropped first.
            instructions.clear();
            if(lockCode.isNewRental()){
                instructions.addAll(InstructionSets.RENT_BIKE);
            } else {
                instructions.addAll(InstructionSets.UNLOCK_BIKE);
            }

            sendLockCode(lockCode.getLockCode());
        }
    }
    /**
     * These shared lists are copied into the stack by addAll, so popping leaves them intact. The
     * reader receives each list from its last entry to its first.
     */
    public static class InstructionSets{
        public static final List<byte[]> RENT_BIKE = new ArrayList<>();
        public static final List<byte[]> UNLOCK_BIKE= new ArrayList<>();

        static {
            RENT_BIKE.add(SendableCommands.PLEASE_OPEN_LOCK);
            RENT_BIKE.add(SendableCommands.PLEASE_BE_RENTED);
            UNLOCK_BIKE.add(SendableCommands.PLEASE_OPEN_LOCK);
        }
    }

}
