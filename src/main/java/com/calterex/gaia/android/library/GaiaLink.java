/*
 * Manages one Bluetooth RFCOMM link to a GAIA-style device: it opens a socket, reads framed
 * packets on a background thread, sends commands and acknowledgements, and streams an over-the-air
 * update file. connectToSetup, reached through startCallback, creates the socket for the product's
 * transport and starts a Connector thread. That thread connects and starts a Reader thread, which
 * rebuilds packets from the input stream and passes them to handleConnected or handleUnhandled.
 * Connection setup and OTA transfer share one SettableFuture, mResult, so neither can start while
 * the other is pending, and getConnectionState is derived from it. transferOta needs a running
 * Reader and sends the first 50 file bytes with MotpBegin; the device's acknowledgement gives the
 * chunk size for the rest, and cleanup closes the streams, the socket and any open update file.
 */
package com.calterex.gaia.android.library;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.util.concurrent.SettableFuture;
import com.motorola.loop.LocalBroadcastHelper;
import com.motorola.loop.bluetooth.BluetoothDeviceDelegate;
import com.motorola.loop.bluetooth.GaiaDeviceUtil;
import com.motorola.loop.bluetooth.gaia.EventId;
import com.motorola.loop.bluetooth.gaia.Gaia;
import com.motorola.loop.bluetooth.gaia.KnownCommand;
import com.motorola.loop.bluetooth.gaia.Status;
import com.motorola.loop.bluetooth.gaia.UserAction;
import com.motorola.loop.device.ConnectionState;
import com.motorola.loop.plugin.enablers.GaiaEnabled;
import com.motorola.loop.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GaiaLink {
    private final static String TAG = "LoopUI." + GaiaLink.class.getSimpleName();

    /**
     * Service UUIDs passed to createRfcommSocketToServiceRecord; connectToSetup picks one of the
     * first, third and fourth according to mProduct.getTransport().
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID GAIA_UUID = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
    private static final UUID GAIA2_UUID = UUID.fromString("A5E648B6-374D-422D-A7DF-92259D4E7817");
    private static final UUID MOTP_UUID = UUID.fromString("80001601-3C4F-44BE-B5F3-E302E1F59DA9");

    private final Context mContext;
    private final GaiaDeviceUtil mGaiaDeviceUtil;
    private final BluetoothDeviceDelegate mDevice;
    private final GaiaEnabled mProduct;

    public GaiaLink(Context context, GaiaDeviceUtil gaiaDeviceUtil, BluetoothDeviceDelegate device, GaiaEnabled product) {
        this.mContext = context;
        this.mGaiaDeviceUtil = gaiaDeviceUtil;
        this.mDevice = device;
        this.mProduct = product;
    }

    /**
     * Maps mResult to a state: no future yet is DISCONNECTED, an unfinished one is CONNECTING,
     * true is CONNECTED, and false or an exception is DISCONNECTED. OTA transfers complete the
     * same future, so a failed transfer also reads as DISCONNECTED.
     */
    public ConnectionState getConnectionState() {
        ConnectionState connectionState;
        if(mResult == null)
            connectionState = ConnectionState.DISCONNECTED;
        else if(!mResult.isDone()) {
            connectionState = ConnectionState.CONNECTING;
        } else {
            try {
                connectionState = mResult.get()?ConnectionState.CONNECTED:ConnectionState.DISCONNECTED;
            } catch (Exception e) {
                Log.d(TAG, "Ex", e);
                connectionState = ConnectionState.DISCONNECTED;
            }
        }
        return connectionState;
    }

    /**
     * Completion future for the current connect or OTA operation. It is replaced at the start of
     * each one and completed from the Connector thread, the Reader thread or the caller's thread.
     */
    private SettableFuture<Boolean> mResult = null;
    /**
     * Non-null only while registerNewNotification is waiting; the CancelNotification success ack
     * in handleUnhandled counts it down.
     */
    private CountDownLatch mNotificationLock = null;

    /**
     * Returns a future that becomes true once the link is up, or at once if it already is. It
     * becomes false if the socket can't be created or the connect fails.
     */
    public Future<Boolean> startCallback() {
        return connectToSetup();
    }

    private boolean mInitialSetup = false;

    /**
     * Needs a running Reader and no leftover mDfuStream. The future completes false on those
     * checks and on open, read or send failures. Otherwise it stays pending until the device
     * reports an object state (setStreamState) or rejects MotpBegin.
     */
    public Future<Boolean> transferOta(File otaFile, int objectType) {
        // Throws instead of replacing a pending future, because anything waiting on the old future
        // would never see it complete.
        if(mResult != null && !mResult.isDone()) throw new RuntimeException("Link is busy");
        mResult = SettableFuture.create();
        if(mReader == null) {
            Log.i(TAG, "Not connected.");
            mResult.set(false);
        } else if(mDfuStream != null) {
            Log.d(TAG, "Dirty dfu file state");
            mResult.set(false);
        } else {
            try {
                mDfuStream = new FileInputStream(otaFile);
            } catch (FileNotFoundException e) {
                Log.i(TAG, "Failed to open file.");
                mResult.set(false);
                return mResult;
            }
            this.mObjectType = objectType;
            // startStream uses this length and subtracts the 50 bytes already sent here to count
            // the remaining chunks.
            mFileSize = otaFile.length();
            // The first 50 bytes travel as the MotpBegin payload; the whole array is sent whatever
            // read returns.
            byte[] first_chunk = new byte[50];
            try {
                this.mDfuStream.read(first_chunk);
                Log.d(TAG, "Read first chunk");
            } catch (IOException e) {
                Log.d(TAG, "Read first chunk failed!");
                mResult.set(false);
                return mResult;
            }
            try {
                // From here the device drives the transfer: its MotpBegin success ack makes
                // handleUnhandled call startStream with the chunk size it reports.
                this.sendCommand(KnownCommand.MotpBegin, first_chunk);
                Log.d(TAG, "Send first chunk");
            } catch (IOException e) {
                Log.d(TAG, "Send first chunk failed!");
                mResult.set(false);
                return mResult;
            }
        }
        return mResult;
    }

    /**
     * The blocking connect runs on the Connector thread, so the caller returns at once with a
     * pending future. When a Reader already exists, handleConnected completes the future true and
     * sends the connect commands again.
     */
    private SettableFuture<Boolean> connectToSetup() {
        Log.d(TAG, "Connect to setup....");
        if(mResult != null && !mResult.isDone()) throw new RuntimeException("Link is busy");
        mResult = SettableFuture.create();
        if(mReader == null) {
            Log.d(TAG, "Establishing new connection");
            switch(mProduct.getTransport()) {
                case BT_GAIA:
                    this.mBTSocket = createSocket(GaiaLink.GAIA_UUID);
                    break;
                case BT_MOTP:
                    this.mBTSocket = createSocket(GaiaLink.MOTP_UUID);
                    break;
                case BT_SPP:
                    this.mBTSocket = createSocket(GaiaLink.SPP_UUID);
                    break;
            }
            // createSocket returns null on IOException, which ends the attempt with false and
            // starts no thread.
            if(mBTSocket == null) {
                Log.i(TAG, "Failed to create socket.");
                mResult.set(false);
            } else {
                mConnector = new Connector();
                mConnector.start();
            }
        } else {
            Log.d(TAG, "Already connected, do something else...");
            handleConnected();
        }
        return mResult;
    }

    /**
     * Runs synchronously on the caller's thread. It sends CancelNotification, waits up to 5 s for
     * its success ack, then registers the event. The ack is handled on the Reader thread, so
     * calling this from that thread would just wait out the 5 s.
     */
    public void registerNewNotification(EventId event, int level) {
        // The latch is created before the cancel is sent so that an ack arriving quickly still
        // finds it.
        mNotificationLock = new CountDownLatch(1);
        boolean success = false;
        try {
            cancelNotification(event);
        } catch (IOException e) {
            Log.d(TAG, "Error canceling notification", e);
            mNotificationLock = null;
            return;
        }
        try {
            success = mNotificationLock.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.d(TAG, "InterruptedException on waiting for cancel notification");
        }
        mNotificationLock = null;
        // A timeout, an interruption or a non-success ack all leave success false, so no
        // registration is sent.
        if(!success) {
            Log.d(TAG, "Failed to register new notification - didn't succeed on the cancel");
        } else {
            try {
                // A negative level selects the one-byte form. For example, level 20 with
                // BATTERY_LOW_THRESHOLD uses the two-byte threshold encoding.
                if (level < 0) {
                    registerNotification(event);
                } else {
                    Log.d(TAG, "Registering notification for event: " + event + ", level: " + level);
                    registerNotification(event, level);
                }
            } catch (IOException e) {
                Log.d(TAG, "Error canceling notification", e);
            }
        }
    }

    /**
     * Drops the thread references without stopping the threads. Closing the input stream and
     * socket makes a blocked read in Reader throw, which ends its loop and leads to
     * handleDisconnected. With mReader null, the next connectToSetup opens a new socket.
     */
    public void cleanup() {
        this.mConnector = null;
        this.mReader = null;
        closeQuietly(mInputStream);
        mInputStream = null;
        closeQuietly(mOutputStream);
        mOutputStream = null;
        closeQuietly(mBTSocket);
        mBTSocket = null;
        closeQuietly(mDfuStream);
        mDfuStream = null;
    }

    /**
     * Logs and ignores both null and IOException, so cleanup always moves on to the next resource.
     */
    private void closeQuietly(Closeable closer) {
        if(closer == null) Log.d(TAG, "Close null");
        else try {
            closer.close();
            Log.v(TAG, "Closed");
        } catch (IOException e) {
            Log.d(TAG, "Close ex", e);
        }
    }

    private BluetoothSocket createSocket(UUID uuid) {
        BluetoothSocket bluetoothSocket;
        Log.v(TAG, "Create socket: " + uuid);
        try {
            bluetoothSocket = this.mDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            Log.d(TAG, "E", e);
            bluetoothSocket = null;
        }
        return bluetoothSocket;
    }

    /**
     * Moves the blocking connect off the caller's thread. On success it publishes the streams and
     * then starts Reader; any exception fails a pending mResult through handleError.
     */
    private class Connector extends Thread {

        @Override
        public void run() {
            try {
                mBTSocket.connect();
                // The streams are assigned before mReader, so a non-null mReader seen by
                // connectToSetup or transferOta implies open streams.
                mInputStream = mBTSocket.getInputStream();
                mOutputStream = mBTSocket.getOutputStream();
                mReader = new Reader();
                mReader.start();
            } catch(Exception e) {
                Log.i(TAG, "connector failed", e);
                handleError();
            }
        }
    }

    /**
     * Partial-packet state lives in fields because one packet can span several read calls.
     */
    private class Reader extends Thread {

        /**
         * packet_length counts the bytes stored so far, with 0 meaning no packet is open and the
         * reader is waiting for a 0xFF start byte.
         */
        byte[] packet = new byte[270];
        int packet_length = 0;
        int flags;
        /**
         * Total packet length, set once byte 3 arrives; until then it can't equal packet_length.
         */
        int expected = 0xFE;  /* bigger than any real packet */

        boolean going;

        DatagramSocket rx_socket = null;

        @Override
        public void run() {
            // When the read loop ends by end of stream or IOException, handleDisconnected
            // completes the future false and asks mGaiaDeviceUtil to disconnect the device.
            runSppReader();
            handleDisconnected();
        }

        private void runSppReader() {
            byte[] buffer = new byte[1024];
            int bytes;
            this.going = false;

            Log.i(TAG, "runSppReader start...");
            // The connect future becomes true as soon as the streams are open, and the product's
            // connect commands go out before any reply is read.
            handleConnected();

            this.going = true;
            while(this.going) {
                try {
                    bytes = mInputStream.read(buffer);
                    // read returns -1 at end of stream, which stops the loop.
                    if(bytes < 0) {
                        this.going = false;
                    } else {
                        scanStream(buffer, bytes);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "runSppReader: read", e);
                    this.going = false;
                }
            }
        }

        /**
         * Scans byte by byte. 0xFF opens a packet at index 0, byte 2 holds the flags and byte 3
         * the payload length. expected is 8 plus that length, plus 1 if flag bit 0 is set. For
         * example, flags 0x00 and length 2 give expected 10, so the packet completes after index
         * 9.
         */
        private void scanStream(byte[] buffer, int bytes) {
            for(int i = 0; i < bytes; i++) {
                // Bytes outside a packet are ignored until the next 0xFF. The 270 bound keeps
                // writes inside the array.
                if (this.packet_length > 0 && this.packet_length < 270) {
                    this.packet[this.packet_length] = buffer[i];
                    if (this.packet_length == 2) {
                        this.flags = buffer[i];
                    } else if (this.packet_length == 3) {
                        this.expected = 8 + (buffer[i] & 0xFF) + ((this.flags & 1) != 0 ? 1 : 0);
                    }
                    this.packet_length++;
                    if (this.packet_length == this.expected) {
                        final GaiaCommand e = new GaiaCommand(this.packet, this.packet_length);
                        // A START event counts as the connect signal only while the future is
                        // still pending; otherwise it is handled like any other packet.
                        if(e.getEventId() == EventId.START && !mResult.isDone()) {
                            handleConnected();
                        } else {
                            handleUnhandled(e);
                        }
                        // Resetting both values makes the next 0xFF start a fresh packet.
                        this.packet_length = 0;
                        this.expected = 0xFE;
                    }
                } else if (buffer[i] == (byte) 0xFF) {
                    this.packet_length = 1;
                }
            }
        }
    }

    /**
     * Completes a pending future true, then sends each of the product's connect commands. A
     * failure on one is logged and the rest are still sent.
     */
    private void handleConnected() {
        if(!this.mResult.isDone()) this.mResult.set(true);
        List<KnownCommand> connectCommands = mProduct.getConnectCommands();
        if(connectCommands != null) {
            for(KnownCommand cmd : connectCommands) {
                try {
                    sendCommand(cmd);
                } catch (IOException e) {
                    Log.d(TAG, "Failed on "+cmd, e);
                }
            }
        }
    }

    /**
     * SettableFuture.set has no effect on a future that is already complete, so this only fails a
     * pending operation.
     */
    private void handleDisconnected() {
        this.mResult.set(false);
        this.mGaiaDeviceUtil.disconnect(mDevice);
    }

    private void handleError() {
        if(!this.mResult.isDone()) this.mResult.set(false);
    }

    /**
     * Acknowledgements are split by status: success acks update logs, broadcasts, the stream or
     * the notification latch. Event notifications are acknowledged back with SUCCESS and the
     * event's ordinal as parameter.
     */
    private void handleUnhandled(GaiaCommand command) {
        Log.d(TAG, "Unhandled: "+command);
        if(command.isAcknowledgement()) {
            if(Status.SUCCESS == command.getStatus()) {
                switch(command.getCommand()) {
                    case GetApiVersion:
                        String apiVersion = null;
                        // The fields are read only when byte 0 is 0; for example, bytes 0,1,2,3
                        // give "1.2.3".
                        if(0 == command.getByte(0)) apiVersion = "" + command.getByte(1) + "." + command.getByte(2) + "." + command.getByte(3);
                        Log.d(TAG, "apiVersion: "+apiVersion);
                        break;

                    case GetApplicationVersion:
                        String appVersion = null;
                        if(0 == command.getByte(0)) {
                            appVersion = "";
                            byte[] rawPayload;
                            // Each raw payload byte is converted by Gaia.hexb and parsed as base
                            // 16, and the numbers are joined with no separator.
                            for(Byte data : rawPayload = command.getRawPayload()) {
                                String temp = Gaia.hexb(data);
                                appVersion += "" + Integer.valueOf(temp, 16);
                            }
                        }
                        Log.d(TAG, "appVersion: "+appVersion);
                        break;

                    case GetCurrentBatteryLevel:
                        int batteryLevel = -1;
                        // Bytes 1 and 2 form an unsigned big-endian value, and the masks prevent
                        // sign extension. For example, 0x0F,0xA0 gives 4000.
                        if(0 == command.getByte(0)) batteryLevel = ((int)(command.getByte(1)) & 0xFF) << 8 | ((int)command.getByte(2)) & 0xFF;
                        Log.d(TAG, "batteryLevel: " + batteryLevel);
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, KnownCommand.GetCurrentBatteryLevel, batteryLevel);
                        break;

                    case GetCurrentRssi:
                        int rssi = 0;
                        // Keeps the signed byte value, so readings can be negative.
                        if(0 == command.getByte(0)) rssi = command.getByte(1);
                        Log.d(TAG, "rssi: "+rssi);
                        break;

                    case RegisterNotification:
                        Log.d(TAG, "Register notification successfully");
                        break;

                    case MotpBegin:
                        // startStream runs on the Reader thread, so no incoming packet is
                        // processed until the whole file has been sent.
                        int chunk_size = command.getShort();
                        Log.d(TAG, "Chunk size: " + chunk_size);
                        startStream(chunk_size);
                        break;

                    case GetVoicePromptControl:
                    case SetVoicePromptControl:
                    case GetLedControl:
                    case SetLedControl:
                        // Byte 1 is broadcast as the feature's enabled state for the get and set
                        // forms alike.
                        byte enabled = command.getByte(1);
                        Log.d(TAG, "Handling success ACK for " + command.getCommand());
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, command.getCommand(), enabled);
                        break;
                    // Releases the wait in registerNewNotification.
                    case CancelNotification:
                        if(mNotificationLock != null) {
                            Log.d(TAG, "Cancel GAIA notification had something waiting on it");
                            mNotificationLock.countDown();
                        }
                }
            } else {
                Log.d(TAG, "Ack got non-success");
                switch(command.getCommand()) {
                    // A rejected MotpBegin fails the OTA future before any streaming starts.
                    case MotpBegin:
                        abortStreamMode();
                        break;

                    case SetVoicePromptControl:
                    case SetLedControl:
                        Log.d(TAG, "Handling failure ACK for " + command.getCommand());
                        // On failure the setting is broadcast as 0.
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, command.getCommand(), 0);
                        break;
                }
            }
        } else if(command.getCommand() == KnownCommand.EventNotification || command.getCommand() == KnownCommand.MotoEventNotification) {
            EventId event_id = command.getEventId();
            Log.d(TAG, "Event " + event_id);
            if(null != event_id) {
                switch(event_id) {
                    case MOTO_OBJ_STATE:
                        // Byte 2 carries the transfer state that decides the OTA future in
                        // setStreamState.
                        setStreamState((int) command.getByte(2));
                        break;

                    case CHARGER_CONNECTION:
                        if(command.getBoolean()) {
                            Log.d(TAG, "Charger connected");
                        } else {
                            Log.d(TAG, "Charger disconnected");
                        }
                        break;

                    case USER_ACTION:
                        // The two-byte value is logged in hex together with the name uaName
                        // derives from it.
                        int user_action = command.getShort(1);
                        Log.d(TAG, String.format("HS Event 0x%04X --> %s", user_action, uaName(user_action)));
                        break;

                    case AV_COMMAND:
                        Log.d(TAG,"AV command : "+command.getRawPayload());
                        break;
                    case DEVICE_STATE_CHANGED:
                        Log.d(TAG, "current state : "+command.getRawPayload());
                        break;
                    case DEBUG_MESSAGE:
                        Log.d(TAG,"DEBUG_MESSAGE : "+command.getRawPayload());
                        break;
                    case KEY:
                        Log.d(TAG,"Key Event "+event_id.toString());
                        break;
                    case BATTERY_CHARGED:
                    case BATTERY_HIGH_THRESHOLD:
                    case BATTERY_LOW_THRESHOLD:
                        Log.d(TAG,"Battery event "+event_id.toString());
                        // Same two-byte unsigned decoding as the GetCurrentBatteryLevel ack,
                        // broadcast under that command.
                        int batteryLevel = ((int)(command.getByte(1)) & 0xFF) << 8 | ((int)command.getByte(2)) & 0xFF;
                        LocalBroadcastHelper.updateLocalGaiaDevice(mContext, mDevice, KnownCommand.GetCurrentBatteryLevel, batteryLevel);
                        break;
                    default:
                        Log.d(TAG,"Event "+event_id.toString());
                        break;
                }
                try {
                    // Every event with a known id is acknowledged, including those that are only
                    // logged.
                    sendAcknowledgement(command, Status.SUCCESS, event_id.ordinal());
                } catch(IOException e1) {
                    Log.e(TAG, "ack send failed", e1);
                }

            }
        }
    }

    /* MOTP stream functions */

    private int mObjectType;
    /**
     * Progress counters for the current stream, reset by startStream.
     */
    private int chunks_total = 0;
    private int chunks_done = 0;
    private long mFileSize = 0;
    private InputStream mDfuStream = null;

    /**
     * Sends the rest of the file in chunk_size pieces and broadcasts progress each time the whole
     * percentage changes. Ceiling division counts the chunks: a 1050-byte file with chunk size 100
     * leaves 1000 bytes, so 10 chunks at 10 % each.
     */
    private void startStream(int chunk_size) {
        byte[] chunk;
        Log.d(TAG, "Start stream");
        try {
            int size = ((int)mFileSize)-50;
            Log.d(TAG, "Size; " + size);
            this.chunks_total = (size + chunk_size - 1)/chunk_size;
            this.chunks_done = 0;

            chunk = new byte[chunk_size];
            int got;

            // The last read may be short, and only the bytes actually read are sent.
            while((got = this.mDfuStream.read(chunk)) > 0) {
                sendRaw(chunk, got);
                this.chunks_done++;
                if(this.chunks_done % 50 == 0) Log.d(TAG, "Chunks done: "+this.chunks_done+"/"+this.chunks_total);

                // Compares the integer percentage before and after this chunk. With 300 chunks,
                // chunk 1 stays at 0 % and sends nothing; chunk 3 moves from 0 % to 1 % and
                // broadcasts.
                if((((this.chunks_done-1)*100)/this.chunks_total) != (this.chunks_done*100)/this.chunks_total) {
                    Intent update = new Intent();
                    update.setAction("com.motorola.loop.bluetoothservice.action.TASK_PROGRESS");
                    update.putExtra("com.motorola.device.delegate.extra.DEVICE", mDevice);
                    update.putExtra("object", mObjectType);
                    update.putExtra("progress", (this.chunks_done*100)/this.chunks_total);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(update);
                    Log.d(TAG, "Notify % change: "+((this.chunks_done*100)/this.chunks_total)+"%");
                }
            }
            // Clearing the stream lets a later transferOta pass its dirty-state check. The future
            // stays pending until the device reports MOTO_OBJ_STATE.
            this.mDfuStream.close();
            this.mDfuStream = null;
        } catch (IOException e) {
            Log.d(TAG, "Stream failure...");
            // On this path mDfuStream stays set, so later transfers fail their dirty-state check
            // until cleanup runs.
            mResult.set(false);
        }
    }

    /**
     * State 0 completes the transfer true, state 1 leaves it pending, and every other value
     * completes it false.
     */
    private void setStreamState(int state) {
        Log.d(TAG, "Stream state "+state);
        switch(state) {
            case 0:  // success
                Log.d(TAG, "Transfer success, we should attempt to reconnect now...");
                mResult.set(true);
                break;
            case 1: // verifying
                Log.d(TAG, "Transfer verifying");
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                Log.d(TAG, "Transfer failed, error "+state);
                mResult.set(false);
                break;
            case 6: // verification fail
                Log.d(TAG, "Transfer verify failed");
                mResult.set(false);
                break;
            default:
                Log.d(TAG, "Unknown state: "+state);
                mResult.set(false);
                break;
        }
    }

    private void abortStreamMode() {
        mResult.set(false);
    }

    /* Generic GAIA functions */

    private BluetoothSocket mBTSocket = null;
    private Connector mConnector;
    private Reader mReader;

    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;

    // just for convenience

    private String uaName(int eventId) {
        // user action event ids start at 0x6000
        int userAction = eventId - 24576;
        return "" + UserAction.valueOf(userAction);
    }

    private void sendRaw(byte[] frame, int length) throws IOException {
        this.mOutputStream.write(frame, 0, length);
        this.mOutputStream.flush();
    }


    // generic send with payload buffer of specified length
    private void sendCommand(KnownCommand command, byte[] payload, int length) throws IOException {
        Log.v(TAG, "Sending "+command+" + "+length+" bytes");
        // Gaia.frame builds the wire frame from the vendor id, command id and the first length
        // payload bytes.
        final byte[] frame = Gaia.frame(command.vendor.id, command.id, payload, length);
        sendRaw(frame, frame.length);
    }

    // common send with byte varargs... primary sending access
    public void sendCommand(KnownCommand command, byte ... payload) throws IOException {
        // A null or empty payload is sent as a command with no payload bytes.
        if (payload == null || payload.length == 0) {
            sendCommand(command, null, 0);
        } else {
            sendCommand(command, payload, payload.length);
        }
    }

    // acknowledgement sender: status byte followed by the params, command id with the ack bit set
    private void sendAcknowledgement(KnownCommand command, Status status, int ... param) throws IOException {
        byte[] payload;
        // param is null only when null is passed explicitly; the payload then holds just the
        // status byte.
        if (param == null) {
            payload = new byte[1];
        } else {
            payload = new byte[1 + param.length];
            for (int i = 0; i < param.length; i++) {
                // Each parameter keeps only its low byte, so an ordinal of 300 would be sent as
                // 44.
                payload[1 + i] = (byte) param[i];
            }
        }
        payload[0] = (byte) status.ordinal();
        Log.v(TAG, "Ack send "+command+" "+status+" + "+(payload.length-1)+" bytes");
        // For example, command id 0x0002 is acknowledged as 0x8002.
        final byte[] frame = Gaia.frame(command.vendor.id, command.id | 0x8000, payload, payload.length);
        sendRaw(frame, frame.length);
    }

    private void sendAcknowledgement(GaiaCommand command, Status status, int ... param) throws IOException {
        sendAcknowledgement(command.getCommand(), status, param);
    }

    /**
     * Only the listed events are accepted; any other throws IllegalArgumentException before
     * anything is sent. The payload is the event's ordinal.
     */
    public void registerNotification(EventId event) throws IOException, IllegalArgumentException {
        switch (event){
            case CHARGER_CONNECTION:
            case USER_ACTION:
            case AV_COMMAND:
            case DEVICE_STATE_CHANGED:
            case DEBUG_MESSAGE:
            case BATTERY_CHARGED:
            case START:
            case CAPSENSE_UPDATE:
            case SPEECH_RECOGNITION:
            case REMOTE_BATTERY_LEVEL:
                break;
            default:
                throw new IllegalArgumentException();
        }
        byte [] payload = {(byte) event.ordinal()};
        sendCommand(KnownCommand.RegisterNotification, payload);

    }

    /**
     * The threshold follows the event byte in big-endian order: one byte for RSSI, two for
     * battery, four for PIO. For example, battery threshold 0x0E10 gives [ordinal, 0x0E, 0x10].
     */
    public void registerNotification(EventId event, int param) throws IOException, IllegalArgumentException {
        byte[] payload;
        switch (event){
            case RSSI_LOW_THRESHOLD:
            case RSSI_HIGH_THRESHOLD:
                payload = new byte[2];
                payload[1]=(byte) param;
                break;
            case BATTERY_HIGH_THRESHOLD:
            case BATTERY_LOW_THRESHOLD:
                payload = new byte[3];
                payload[1]=(byte) (param>>>8);
                payload[2]=(byte) param;
                break;
            case PIO_CHANGED:
                payload = new byte[5];
                payload[1]=(byte) (param>>>24);
                payload[2]=(byte) (param>>>16);
                payload[3]=(byte) (param>>>8);
                payload[4]=(byte) param;
                break;
            default:
                throw new IllegalArgumentException();
        }
        payload[0] = (byte)event.ordinal();
        sendCommand(KnownCommand.RegisterNotification, payload);
    }

    public void getNotification(EventId event) throws IOException {
        byte [] payload = {(byte) event.ordinal()};
        sendCommand(KnownCommand.GetNotification, payload);
    }

    /**
     * The device's success ack to this command is what releases the latch in
     * registerNewNotification.
     */
    public void cancelNotification(EventId event) throws IOException {
        byte [] payload = {(byte) event.ordinal()};
        sendCommand(KnownCommand.CancelNotification, payload);
    }
}
