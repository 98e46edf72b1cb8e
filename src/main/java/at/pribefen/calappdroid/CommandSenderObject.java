/*
 * Sends protobuf IndiComCommand requests over one ZeroMQ REQ socket to a remote endpoint, and
 * turns the replies into booleans, strings or byte arrays for MainActivity. createSocket must run
 * before any command, because sendCommand returns null while no socket exists. Every request goes
 * through sendCommand, which holds a ReentrantLock, so a reconnect cannot overlap a send and each
 * send stays paired with its receive. Files go out as Base64 chunks through sendFile and come back
 * in blocks through receiveFile, driven by the remainingBytes counter. Two background runnables, a
 * keep-alive loop and an image polling loop, both stop when sendCommand sets closeCommandoThreads
 * after an unexpected error.
 */
package at.pribefen.calappdroid;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.melvivia.ZContext;
import org.melvivia.ZMQ;
import org.melvivia.ZMQException;

import zmq.ZError;

public class CommandSenderObject {


    /**
     * Shared stop signal for both worker loops. sendCommand sets it on a general exception and
     * clears it after any reply that arrives within the timeout; each loop ends its run when it
     * sees it set.
     */
    boolean closeCommandoThreads = false;
    private MainActivity mainActivity;
    private ClientIsAliveContainer containerClientIsAlive = null;
    private boolean isClientAliveRunning = false;
    /**
     * Read by requestImage to decide whether a new image thread is needed. The image loop writes
     * it on every iteration, and it is cleared when that loop exits.
     */
    boolean isImageThreadRunning = false;
    private ImageThreadContainer containerImageThread;
    /**
     * Pause target in milliseconds between image requests. requestImage seeds it from a remote
     * parameter, and the image loop then nudges it by 10 ms per iteration within 100 to 200.
     */
    private int appImageTransferRate;
    IndiComTCPCommands.IndiComCommand requestCommand;
    private ZContext zmqContext;
    private final static String DEBUG_TAG = "CAD-CommandSenderObject";
    /**
     * Timestamp stored by sendFileRecordStarted and reused by sendAudioFileAsyncTask, so the
     * uploaded audio name matches the event comment written when recording started.
     */
    private String voiceRecordTimeStamp;
    /**
     * Guards the socket field, so createSocket cannot replace the socket while sendCommand is
     * using it; being reentrant, it lets sendCommand take it again on the same thread.
     */
    private final ReentrantLock lock;
    /**
     * Byte count still to fetch, as reported by the last receive-file reply; receiveFile resets it
     * to 0 before the first block request and loops until a reply sets it back to 0.
     */
    int remainingBytes;
    ZMQ.Socket socket;

    Handler handler;

    CommandSenderObject(MainActivity _mainActivity) {
        mainActivity = _mainActivity;
        zmqContext = new ZContext();
        voiceRecordTimeStamp = null;
        lock = new ReentrantLock();
        remainingBytes = 0;
    }

    /**
     * Creates a REQ socket with a 5 s receive timeout and a 3 s send timeout, and connects it to
     * port 55550 on the given host. A linger of 0 makes close drop unsent messages at once instead
     * of blocking.
     */
    private boolean initSocket(String ipAddress) {
        socket = zmqContext.createSocket(ZMQ.REQ);
        socket.setReceiveTimeOut(5000);
        socket.setSendTimeOut(3000);
        socket.setLinger(0L);
        String address = "tcp://"+ ipAddress +":55550";
        return socket.connect(address);
    }

    /**
     * Rebuilds the command socket for the endpoint held in GlobalInstance, and returns whether the
     * connect call succeeded. The old socket is closed first only when disconnectBeforeConnect is
     * true; newContext is only logged, and the existing ZContext is always reused.
     */
    boolean createSocket(boolean disconnectBeforeConnect, boolean newContext) {
        lock.lock();
        try {
            SharedPreferences prefs;
            boolean rtnval;

            prefs = PreferenceManager.getDefaultSharedPreferences(this.mainActivity);
            String myIpFromPrefs = prefs.getString("ip_address", "10.0.0.1");
            String theVeryCurrentIP = GlobalInstance.getInstance().ZMQEndPoint;
            // Keeps the stored "ip_address" preference in step with the live endpoint, so the
            // preference always ends up holding the address just used.
            if(myIpFromPrefs.equals(theVeryCurrentIP) == false)
            {
                prefs.edit().putString("ip_address", theVeryCurrentIP).apply();
            }

            if (disconnectBeforeConnect && socket != null) {
                socket.close();
            }
            if (newContext) {
                Log.e(DEBUG_TAG, "NEW CONTEXT REQUESTED, BUT NOT GIVEN.");
            }
            rtnval = initSocket(theVeryCurrentIP);

            if(rtnval) {
                Log.i(DEBUG_TAG, "@createSocket success with ip: " + theVeryCurrentIP);
            } else {
                Log.e(DEBUG_TAG, "@createSocket could not connect with ip: " + theVeryCurrentIP);
            }
            return rtnval;
        } catch (ZMQException zmqE) {
            Log.e(DEBUG_TAG, "@createSocket - ZMQException " + zmqE.getMessage(), zmqE);
            try {
                socket.close();
            }
            catch (Exception ex) {
                Log.e(DEBUG_TAG, "Socket close:" + ex.getMessage());
            }
        } catch(Exception e) {
            Log.e(DEBUG_TAG, "@createSocket - exception " + e.getMessage(), e);
            try {
                socket.close();
            }
            catch (Exception ex) {
                Log.e(DEBUG_TAG, "Socket close:" + ex.getMessage());
            }
        } finally {
            lock.unlock();
        }
        return false;

    }

    /**
     * Sends one command and blocks for its reply, returning the raw reply bytes, or null if no
     * socket exists, the send fails, or an exception occurs. The timeout branch returns whatever
     * recv produced, so callers treat any non-parseable or null result as failure.
     */
    private synchronized byte[] sendCommand(IndiComTCPCommands.IndiComCommand command) {
        lock.lock();
        try {
            if (this.socket == null) return null;

            byte[] reply = null;
            String strThreadId = String.valueOf(Thread.currentThread().getId());
            // Adds the script path, parameter key, or key and value to the log line; when several
            // argument kinds are set, the later check wins.
            String strCmdInfo = "";
            if (command.hasArgsExecuteScript()) {
                strCmdInfo = command.getArgsExecuteScript().getScriptPath();
            }
            if (command.hasArgsGetParameter()) {
                strCmdInfo = command.getArgsGetParameter().getKey();
            }
            if (command.hasArgsSetParameter()) {
                strCmdInfo = command.getArgsSetParameter().getKey() + " " + command.getArgsSetParameter().getContent();
            }

            Log.d(DEBUG_TAG, "@sendCommand - to send: " + command.getCommandType().toString() + " :" + strCmdInfo + " Thread ID: " + strThreadId);
            long start = System.currentTimeMillis();
            if (socket.send(command.toByteArray(), 0) == true) {
                Log.d(DEBUG_TAG, "@sendCommand - sent");
                //successful sent
                reply = socket.recv(0);

                long end = System.currentTimeMillis();
                // Treats a wait as long as the 5000 ms receive timeout as a lost reply. A REQ
                // socket that has sent but never received cannot send again, so it is closed and
                // reconnected before the next command.
                if ((end - start) >= socket.getReceiveTimeOut()) {
                    //Timeout
                    Log.e(DEBUG_TAG, "@sendCommand - RECEIVE TIMEOUT: " + command.getCommandType().toString() + " :" + strCmdInfo + " Thread ID: " + strThreadId);
                    socket.close();
                    if (!initSocket(GlobalInstance.getInstance().ZMQEndPoint)) {
                        Log.e(DEBUG_TAG, "@sendCommand - error reinit socket.");
                    }
                } else {
                    //successful received
                    Log.d(DEBUG_TAG, "@sendCommand - success: " + command.getCommandType().toString() + " :" + strCmdInfo + " Thread ID: " + strThreadId);
                    this.closeCommandoThreads = false;
                }
            } else {
                //Errormessage error sending
                Log.e(DEBUG_TAG, "@sendCommand - error sending.");
            }
            return reply;
        } catch (ZMQException zmqE) {
            Log.d(DEBUG_TAG, "@sendCommand - Exception: " + command.getCommandType().toString());
            Log.d(DEBUG_TAG, "@sendCommand - Exception" + zmqE.getMessage());
        } catch (ZError.IOException ioE) {
            Log.e(DEBUG_TAG, "@sendCommand IOException: " + ioE.getMessage());
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "@sendCommand GeneralException: " + e.getMessage());
            // Only this catch-all branch sets the flag, so ZMQ and I/O errors leave the worker
            // loops running while any other failure stops them.
            closeCommandoThreads = true;
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Returns true when the start-session reply is missing or lacks an eOk status, and false on
     * eOk; the parse attempt above only logs.
     */
    boolean sendStartSession() {

        IndiComTCPCommands.IndiComCommandReply reply;
        IndiComTCPCommands.IndiComCommand.CommandType commandType =
                IndiComTCPCommands.IndiComCommand.CommandType.eStartSession;
        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(commandType);

        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

        byte[] rawreadbytes = sendCommand(command);

        try {
            reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);
            if (reply.hasStatus()) {
                if (reply.getStatus() == IndiComTCPCommands.IndiComCommandReply.StatusType.eOk) {
                    Log.d(DEBUG_TAG, "hasStatus: " + reply.hasStatus() + "status: " + reply.getStatus());
                }
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "@sendStartSession " + e.getMessage());
        }
        return (!isSuccesfullReply(rawreadbytes));
    }

    /**
     * Returns true only when the end-session reply parses and carries status eOk.
     */
    public boolean sendEndSession()
    {
        IndiComTCPCommands.IndiComCommandReply reply;
        IndiComTCPCommands.IndiComCommand.CommandType commandType =
                IndiComTCPCommands.IndiComCommand.CommandType.eEndSession;
        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(commandType);

        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
        byte[] rawreadbytes = sendCommand(command);

        try {
            reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);
            if (reply.hasStatus()) {
                if (reply.getStatus() == IndiComTCPCommands.IndiComCommandReply.StatusType.eOk) {
                    Log.d(DEBUG_TAG, "hasStatus: " + reply.hasStatus() + "status: " + reply.getStatus());
                }
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "@sendEndSession " + e.getMessage());
        }
        return (isSuccesfullReply(rawreadbytes));
    }

    boolean sendStartRemote() {

        IndiComTCPCommands.IndiComCommand.CommandType commandType =
                IndiComTCPCommands.IndiComCommand.CommandType.eStartRemote;
        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(commandType);

        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
        byte[] rawreadbytes = (sendCommand(command));
        return (isSuccesfullReply(rawreadbytes));
    }

    /**
     * Sets a remote parameter and returns true only on an eOk reply; a null reply, eNotOk, a reply
     * without status, or any exception gives false.
     */
    boolean sendSetParameterByKey(String keyName, String contentValue) {

        boolean bRC = false;
        
        try {
            IndiComTCPCommands.SetParameterArgs.Builder indicomSPABuilder =
                    IndiComTCPCommands.SetParameterArgs.newBuilder();
            indicomSPABuilder.setKey(keyName);
            indicomSPABuilder.setContent(contentValue);
            IndiComTCPCommands.SetParameterArgs msgSPA = indicomSPABuilder.build();
            IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                    IndiComTCPCommands.IndiComCommand.newBuilder();
            
            indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eSetParameter);
            indicomCommandBuilder.setArgsSetParameter(msgSPA);
            
            IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
            
            byte[] rawreadbytes = sendCommand(command);
            
            if (rawreadbytes == null) {
                Log.w(DEBUG_TAG, "SetParameter failed.");
            }
            else {
                IndiComTCPCommands.IndiComCommandReply reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);
                if (reply.hasStatus() == true) {
                    if (reply.getStatus() == IndiComTCPCommands.IndiComCommandReply.StatusType.eNotOk) {
                        Log.d(DEBUG_TAG, "@sendSetParameterByKey == eNotOk");
                    }
                    else if (reply.getStatus() == IndiComTCPCommands.IndiComCommandReply.StatusType.eOk) {
                        Log.d(DEBUG_TAG, "@sendSetParameterByKey == eOK");
                        bRC = true;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.d(DEBUG_TAG, "Exception in sendSetParamaterbyKey value=" + contentValue + " key=" + keyName);
        }

        return bRC;
    }

    /**
     * Reads a remote parameter. Returns its content, or the empty string when the reply carries no
     * parameter content, and throws when there is no reply. Any failure, including a protobuf
     * parse error, is rethrown as a new Exception naming the key.
     */
    private String sendGetParameterByKey(String keyName) throws Exception {

        try {
            IndiComTCPCommands.GetParameterArgs.Builder indicomGPABuilder =
                    IndiComTCPCommands.GetParameterArgs.newBuilder();
            indicomGPABuilder.setKey(keyName);
            IndiComTCPCommands.GetParameterArgs msgGPA = indicomGPABuilder.build();
            IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                    IndiComTCPCommands.IndiComCommand.newBuilder();
            indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eGetParameter);
            indicomCommandBuilder.setArgsGetParameter(msgGPA);
            IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

            byte[] rawreadbytes = sendCommand(command);
            if (rawreadbytes == null) {
                throw new Exception("No Reply from GetParameterByKey with key: " + keyName);
            }
            if (IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes).hasArgsGetParameter() == true
                    && IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes).getArgsGetParameter() != null
                    && IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes).getArgsGetParameter().hasContent() == true) {
                return IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes).getArgsGetParameter().getContent();
            } else {
                return "";
            }
        } catch (Exception e) {
            throw new Exception("Exception in sendGetParameterByKey with key: "+keyName + "Info:"+e.getMessage());
        }
    }

    /**
     * Uploads a camera image on AsyncTask's shared executor. The first chunk is sent with append
     * false so the remote file starts fresh, and later chunks are appended; the first failed chunk
     * aborts the upload without the final script call.
     */
    void sendPhotoAsyncTask(final byte[] imageBuffer) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    String fileName = getDateTimeString() + "_PHOTO.jpg";

                    // Remote directory and file name are joined with a backslash, so the remote
                    // side receives a path in that form.
                    String remoteOpDir = sendGetParameterByKey("%MyImageDataDir");
                    String remoteTempFile = remoteOpDir + "\\" + fileName;

                    boolean bAppend = false;

                    //PROCESS IMAGE WITH THE HELP OF BASE64
                    String encodedString = Base64.encodeToString(imageBuffer, Base64.DEFAULT);
                    int encodedStringlen = encodedString.length();

                    //escapes this function if the encoded string is empty
                    if(encodedStringlen == 0)
                        return;

                    String buffer;
                    boolean sendFailed = false;

                    int nBlockSize = 20000;
                    // Walks the Base64 text in 20000-character slices. For example, a length of
                    // 45000 sends 0–20000 and 20000–40000; then 60000 exceeds 45000, so the block
                    // becomes 45000 % 20000 = 5000 and the slice 40000–45000 is sent, after which
                    // i reaches 45000 and the loop stops. An exact multiple never takes the modulo
                    // branch.
                    for (int i = 0; i < encodedStringlen; i += nBlockSize) {
                        if (i + nBlockSize > encodedStringlen) {
                            nBlockSize = encodedStringlen % nBlockSize; //%modulo
                        }
                        buffer = encodedString.substring(i, i + nBlockSize);
                        sendFailed = sendFile(remoteTempFile, buffer, bAppend);
                        bAppend = true;
                        if(sendFailed == true) {
                            return;
                        }
                    }

                    // Only after every chunk has succeeded does the remote script receive the file
                    // name, telling it the image is complete.
                    String szScript = ">imagetransmitted(\"" + fileName + "\")";
                    sendExecuteScriptWithString(szScript);
                } catch (Exception e) {
                    Log.d(DEBUG_TAG, "@sendPhotoAsyncTask - Exception: " + " " + e.getMessage());
                }
            }
        });
    }

    Integer sendGetMeasurementStatus() throws Exception {
        // Throws when the parameter is missing, since the empty string from sendGetParameterByKey
        // makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(sendGetParameterByKey("ActiveMeasMode"));
    }

    /**
     * Stops any earlier keep-alive runnable before starting a new one. shutdown only sets its
     * flag, so the old thread ends after its current sleep or send.
     */
    void sendClientIsAlive() {

        if(containerClientIsAlive != null)
        {
            containerClientIsAlive.shutdown();
            containerClientIsAlive  = null;
        }

        containerClientIsAlive  = new ClientIsAliveContainer();
        new Thread(containerClientIsAlive).start();
    }

    void stopSendingClientIsAlive() {

        if(containerClientIsAlive != null) {
            containerClientIsAlive.shutdown();
        }
    }

    /**
     * Uploads a recorded audio file like sendPhotoAsyncTask, but in 10000-character slices with a
     * 20 ms pause before each one and 200 ms before the completion script. The same modulo rule
     * sizes the last slice, and an empty file returns before anything is sent.
     */
    void sendAudioFileAsyncTask(final File audioFile) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteOpDir = sendGetParameterByKey("%MyAudioDataDir");
                    String fileName = voiceRecordTimeStamp + "_VOICE.mp3";
                    String remoteTempFile = remoteOpDir + "\\" + fileName;
                    byte[] byteArray = FileUtils.readFileToByteArray(audioFile);
                    if(byteArray.length == 0)
                        return;

                    boolean bAppend = false;

                    //PROCESS AUDIO WITH THE HELP OF BASE64
                    String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    int encodedStringlen = encodedString.length();
                    if (encodedStringlen == 0)
                        return;
                    String buffer;
                    int nBlockSize = 10000;
                    boolean sendFailed = false;
                    for (int i = 0; i < encodedStringlen; i += nBlockSize) {
                        if (i + nBlockSize > encodedStringlen) {
                            nBlockSize = encodedStringlen % nBlockSize; //%modulo
                        }
                        buffer = encodedString.substring(i, i + nBlockSize);
                        Thread.sleep(20);
                        sendFailed = sendFile(remoteTempFile, buffer, bAppend);
                        bAppend = true;
                        if(sendFailed == true) {
                            return;
                        }
                    }
                    //SEND FILE LOCATION
                    Thread.sleep(200);
                    sendExecuteScriptWithString(">maudiotransmitted(\"" + fileName + "\")");
                    Log.i(DEBUG_TAG, "AUDIO Recording transmitted.");
                } catch (Exception e) {
                    Log.e(DEBUG_TAG, "@sendAudioFileAsyncTask " + e.getMessage());
                }
            }
        });
    }

    void stopRequestingImage() {
        if(containerImageThread != null) {
            containerImageThread.shutdown();
        }
    }

    /**
     * Starts the image polling thread unless one is already marked running; isForce true restarts
     * it anyway. The transfer rate is read from a remote parameter, raised to at least 100 ms, and
     * set to 100 when the read or the parse fails.
     */
    void requestImage(boolean isForce) {

        if( isForce == false && isImageThreadRunning == true && containerImageThread != null)
        {
            Log.d(DEBUG_TAG, "Image Thread already running.");
            return;
        }
        if(containerImageThread != null)
        {
            containerImageThread.shutdown();
            containerImageThread  = null;
        }
        try {
            //Read the image transfer rate from the remote parameter or fall back to the default
            String szRate = sendGetParameterByKey("%AppImageTransferRate");
            appImageTransferRate = Integer.parseInt(szRate);
            if (appImageTransferRate < 100)  //0.1 sec min
                appImageTransferRate = 100;
        }catch(Exception e){
            appImageTransferRate = 100;
        }
        containerImageThread = new ImageThreadContainer();
        // Set here as well as inside the thread, so a call made right after this one already sees
        // the thread as running; set before the start, so a thread that ends at once clears it.
        isImageThreadRunning = true;
        new Thread(containerImageThread).start();
    }

    /**
     * Fetches a remote file block by block and concatenates the blocks, returning null when any
     * block request fails. A failed first block also yields null, because remainingBytes stays 0
     * and the loop never runs.
     */
    byte[] receiveFile(String sFileName) {
        byte[] byteBuffer =  null;
        int nFileBlockCount = 1;
        remainingBytes = 0;
        byteBuffer = receiveFileBlock(sFileName);
        while (remainingBytes != 0) {
            nFileBlockCount++;
            Log.d(DEBUG_TAG, "receiveFile - Fileblock:" + nFileBlockCount);
            byte[] nextBlock = receiveFileBlock(sFileName);
            if (nextBlock == null) {
                // a failed block leaves remainingBytes unchanged, so stop here
                return null;
            }
            byteBuffer = ArrayUtils.addAll(byteBuffer, nextBlock);
        }
        return byteBuffer;
    }

    /**
     * Requests the next block, sending the current remainingBytes so the remote side knows the
     * position. On a reply with receive-file arguments it stores the new remaining count and
     * returns the data; otherwise it returns null and leaves the counter unchanged.
     */
    private byte[] receiveFileBlock(String sFileName) {

        IndiComTCPCommands.IndiComCommandReply reply;
        IndiComTCPCommands.ReceiveFileArgs.Builder indicomReceiveFileArgBuilder =
                IndiComTCPCommands.ReceiveFileArgs.newBuilder();
        indicomReceiveFileArgBuilder.setFileName(sFileName);
        indicomReceiveFileArgBuilder.setRemainingBytes(remainingBytes);
        IndiComTCPCommands.ReceiveFileArgs msgReceiveFileArg = indicomReceiveFileArgBuilder.build();

        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eReceiveFile);
        indicomCommandBuilder.setArgsReceiveFile(msgReceiveFileArg);
        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

        try {
            byte[] bytArrrawDecodedBytes;
            reply = null;
            byte[] rawreadbytes = sendCommand(command);
            if(rawreadbytes != null) {
                reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);

                if (reply.hasArgsReceiveFile()) {
                    bytArrrawDecodedBytes = reply.getArgsReceiveFile().getData().toByteArray();
                    remainingBytes = reply.getArgsReceiveFile().getRemainingBytes();
                    return bytArrrawDecodedBytes;
                }
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "receiveFileBlock - Exception:" + e.getMessage());
        }
        return null;
    }

    boolean sendStartContinuesMeassurement() {

        IndiComTCPCommands.IndiComCommand.CommandType commandType =
                IndiComTCPCommands.IndiComCommand.CommandType.eStartContinuousMeasurement;
        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(commandType);

        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
        byte[] rawreadbytes = (sendCommand(command));
        return (isSuccesfullReply(rawreadbytes));
    }

    boolean sendStartMeassurement() {

        IndiComTCPCommands.IndiComCommand.CommandType commandType =
                IndiComTCPCommands.IndiComCommand.CommandType.eStartMeasurement;
        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();

        indicomCommandBuilder.setCommandType(commandType);

        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
        byte[] rawreadbytes = (sendCommand(command));
        return (isSuccesfullReply(rawreadbytes));
    }

    /**
     * Stops a measurement by running a script by name instead of using a dedicated command type.
     */
    boolean sendStopMeasurement() {
        return sendExecuteScriptWithString("VCT_StopMeasurementRemote");
    }

    /**
     * Runs a remote script, either a path or an inline script string, and returns true only on an
     * eOk reply.
     */
    boolean sendExecuteScriptWithString(String sPathOrScript)
    {
        IndiComTCPCommands.ExecuteScriptArgs.Builder indicomExecuteScriptBuilder =
                IndiComTCPCommands.ExecuteScriptArgs.newBuilder();
        indicomExecuteScriptBuilder.setScriptPath(sPathOrScript);
        IndiComTCPCommands.ExecuteScriptArgs msgExecuteScriptArg = indicomExecuteScriptBuilder.build();

        IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                IndiComTCPCommands.IndiComCommand.newBuilder();
        indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eExecuteScript);
        indicomCommandBuilder.setArgsExecuteScript(msgExecuteScriptArg);
        IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

        byte[] rawreadbytes  = (sendCommand(command));
        return (isSuccesfullReply(rawreadbytes));
    }

    /**
     * Returns false only when the reply carries result arguments and status eOk. In that case the
     * raw bytes have already been handed to MainActivity.callbackParamNamesReply. A null reply, a
     * reply without result arguments, or a parse error all give true.
     */
    boolean sendGetResultNamesDuringMeasurement() {
        byte[] returnvalue = null;
        try {
            IndiComTCPCommands.IndiComCommand.CommandType commandType = IndiComTCPCommands.IndiComCommand.CommandType.eGetResultsDuringMeas;
            IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder = IndiComTCPCommands.IndiComCommand.newBuilder();
            indicomCommandBuilder.setCommandType(commandType);
            IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();
            returnvalue = sendCommand(command);
            if (returnvalue == null) {
                Log.w(DEBUG_TAG, "GetResultNamesDuringMeasurement failed.");
            } else {
                IndiComTCPCommands.IndiComCommandReply reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(returnvalue);
                if (reply.hasArgsGetResults()) {
                    mainActivity.callbackParamNamesReply(returnvalue);
                } else {
                    return true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return (!isSuccesfullReply(returnvalue));
    }

    /**
     * Central success test used by most senders: true only for a non-null reply that parses and
     * has status eOk; a parse error is logged and counts as failure.
     */
    private boolean isSuccesfullReply(byte[] rawreadbytes) {

        IndiComTCPCommands.IndiComCommandReply reply;
        boolean rtnVal = false;
        try {

            if(rawreadbytes != null) {
                reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);
                if (reply.hasStatus()) {
                    if (reply.getStatus() == IndiComTCPCommands.IndiComCommandReply.StatusType.eOk) {
                        rtnVal = true;
                    }
                }
            } else {
                Log.d(DEBUG_TAG, "isSuccessfullReply - reply == null");
            }
        } catch (Exception e) {
            Log.d(DEBUG_TAG, "isSuccesFullReply - Exception " + e.getMessage());
        }
        return rtnVal;
    }

    // returns true on failure
    private boolean sendFile(String sFileName, String sData, boolean bAppend) {
        // Each chunk is sent as a separate transmit-file command whose remainingBytes is always 0;
        // the remote side joins chunks only through the append flag.
        try
        {
            IndiComTCPCommands.TransmitFileArgs.Builder indicomFileBuilder =
                    IndiComTCPCommands.TransmitFileArgs.newBuilder();
            indicomFileBuilder.setFileName(sFileName);
            indicomFileBuilder.setAppendToFile(bAppend);
            indicomFileBuilder.setData(sData);
            indicomFileBuilder.setRemainingBytes(0);
            IndiComTCPCommands.TransmitFileArgs msg = indicomFileBuilder.build();

            IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                    IndiComTCPCommands.IndiComCommand.newBuilder();
            indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eTransmitFile);
            indicomCommandBuilder.setArgsTransmitFile(msg);
            IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

            byte[] rawreadbytes  = (sendCommand(command));
            return (!isSuccesfullReply(rawreadbytes));
        }
        catch (Exception e)
        {
            Log.d(DEBUG_TAG, "@sendFile " + e.getMessage());
        }
        return true;
    }

    /**
     * Must run before sendAudioFileAsyncTask. It stores the timestamp, writes the matching
     * "_VOICE.mp3" name into %EVENT_COMMENT, and runs the writeeventcomment script. It returns
     * true whatever the two remote calls report.
     */
    boolean sendFileRecordStarted() {
        voiceRecordTimeStamp = getDateTimeString();

        sendSetParameterByKey("%EVENT_COMMENT", voiceRecordTimeStamp + "_VOICE.mp3");
        sendExecuteScriptWithString("writeeventcomment");
        return true;
    }

    /**
     * Builds the timestamp used for photo and audio file names from the current local date and
     * time.
     */
    private String getDateTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmms").format(new Date());
    }


    /**
     * Keep-alive loop. Once MainActivity reports a connection, it sends a client-is-alive command
     * about once a second. While there is no connection it polls every 2 s. It stops on shutdown,
     * on closeCommandoThreads, on a null reply, or on any reply without status eOk.
     */
    class ClientIsAliveContainer implements Runnable {

        private volatile boolean done = false;

        public void shutdown() {
            done = true;
        }

        @Override
        public synchronized void run() {
            byte[] rawreadbytes;
            try {
                IndiComTCPCommands.IndiComCommand.Builder indicomCommandBuilder =
                        IndiComTCPCommands.IndiComCommand.newBuilder();
                indicomCommandBuilder.setCommandType(IndiComTCPCommands.IndiComCommand.CommandType.eClientIsAlive);
                IndiComTCPCommands.IndiComCommand command = indicomCommandBuilder.build();

                // Setting done and continuing, rather than breaking, lets the loop test fall
                // through to the common exit logging below.
                while (!done) {

                    long threadID = Thread.currentThread().getId();

                    if(mainActivity.isConnectedToIndicom == false) {
                        Log.d(DEBUG_TAG, "ClientIsAliveContainer - !connectedToIndicom - Th:" + threadID);
                        Thread.sleep(2000);
                        continue;
                    }

                    if(closeCommandoThreads == true)
                    {
                        done = true;
                        continue;
                    }

                    isClientAliveRunning = true;
                    Log.i(DEBUG_TAG, "ClientIsAliveContainer - sending Alive - Th:" + threadID);
                    rawreadbytes = sendCommand(command);
                    if(rawreadbytes == null) {
                        done = true;
                        continue;
                    }
                    // A parse exception here leaves the loop through the catch block, and the
                    // finally block still clears the running flag.
                    IndiComTCPCommands.IndiComCommandReply reply = IndiComTCPCommands.IndiComCommandReply.parseFrom(rawreadbytes);
                    boolean hasStatus = reply.hasStatus();
                    if(hasStatus == false || reply.getStatus() != IndiComTCPCommands.IndiComCommandReply.StatusType.eOk)
                    {
                        done = true;
                        continue;
                    }
                    Thread.sleep(1000);
                }

                isClientAliveRunning = false;
                Log.w(DEBUG_TAG, "Client Alive Thread ended with exit condition.");
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "ClientIsAliveContainer - Exception:" + e.getMessage());
            } finally {
                isClientAliveRunning = false;
            }
        }
    }

    /**
     * Image polling loop, started by requestImage. Each pass fetches the image file name when
     * needed, downloads it with receiveFile, decodes it and posts it to MainActivity on the main
     * thread. It then paces itself with appImageTransferRate, and ends when a download fails, the
     * pager leaves page 1, or the shared stop flag is set.
     */
    class ImageThreadContainer implements Runnable {

        private volatile boolean done = false;
        /**
         * Bound to the main looper, so ImageReceived runs on the UI thread, while the download and
         * decoding stay on this worker thread.
         */
        Handler mHandler = new Handler(Looper.getMainLooper());

        public void shutdown() {
            done = true;
        }

        @Override
        public synchronized void run() {

            byte[] rawreadbytes;
            int nLength;
            String sFileName = null;
            try {
                while (!done) {

                    if(closeCommandoThreads == true)
                    {
                        done = true;
                        continue;
                    }

                    isImageThreadRunning = true;
                    long threadID = Thread.currentThread().getId();
                    long start = System.currentTimeMillis();

                    // set a short delay time for the next iteration
                    Thread.sleep(10);

                    // The file name is fetched again on every pass unless the last value was
                    // "CALAPP", in which case that name is kept.
                    if (sFileName == null || sFileName.equals("CALAPP") == false) {
                        //Get transfer image
                        sFileName = sendGetParameterByKey("%AppImage1");
                    }

                    nLength = 0;
                    if(sFileName != null) {
                        rawreadbytes = receiveFile(sFileName);
                        if(rawreadbytes != null) {
                            final byte[] image = rawreadbytes;
                            nLength = image.length;
                            // BitmapFactory.decodeByteArray returns null for bytes it cannot
                            // decode, so ImageReceived may receive null.
                            final Bitmap finalBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mainActivity.ImageReceived(finalBitmap);
                                }
                            });
                        } else {
                            done = true;
                        }
                    }

                    // Page index 1 of MainActivity's pager is where polling continues; on any
                    // other page the loop ends after this pass.
                    if(mainActivity.pager.getCurrentItem() != 1) {
                        done = true;
                    }

                    long end = System.currentTimeMillis();
                    // Time left in this pass's budget. For example, with a rate of 150 and a pass
                    // that took 60 ms, sleepTime is 90, so it sleeps 90 ms and, being over 20, the
                    // rate drops to 140. A pass of 140 ms leaves 10, so it sleeps 10 ms and the
                    // rate rises to 160.
                    long sleepTime = appImageTransferRate - (end - start);

                    Log.i(DEBUG_TAG,"Pictureloop Th:"  + threadID  + " Rate:" + appImageTransferRate + "ms time left: >" + sleepTime + " ms< s:" + nLength + " f:" + sFileName);
                    if(sleepTime > 0 && sleepTime < appImageTransferRate)
                        Thread.sleep(sleepTime);

                    // The rate moves 10 ms per pass toward a value that leaves about 20 ms of
                    // slack, kept within 100 to 200 ms. A start rate read as 1000 therefore drops
                    // by 10 each pass until it reaches this range.
                    if(sleepTime > 20)
                    {
                        appImageTransferRate -= 10;
                        if(appImageTransferRate < 100) //0.1 sec min
                            appImageTransferRate = 100;
                    }
                    else
                    {
                        appImageTransferRate += 10;
                        if(appImageTransferRate > 200) //0.2 sec max
                            appImageTransferRate = 200;
                    }

                    // Mirrors done, so the flag turns false in the same pass that decides to stop,
                    // letting requestImage start a fresh thread right away.
                    isImageThreadRunning =  !done;
                }
                isImageThreadRunning = false;
                Log.w(DEBUG_TAG, "ImageThreadContainer exit condition.");
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "CAD-ImageThreadContainer - " + e.getMessage());
                isImageThreadRunning = false;
            }
        }
    }


}
