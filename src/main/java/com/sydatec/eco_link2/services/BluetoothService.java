/*
 * Owns the single connection to a counter or totem and turns the screens' request codes into
 * protocol exchanges. Bound clients send Messages to a Messenger whose Handler runs on one
 * HandlerThread, so requests execute one at a time in arrival order. handleRequest dispatches on
 * msg.what: connect opens a Link (a SocketLink, or a DemoDevice in demo mode), and the other codes
 * do nothing until a link exists. Results go back as reply codes to msg.replyTo and as local
 * broadcasts. mCounter and mTotem, read by the screens through getInstance, hold the state parsed
 * from INFO. Retrievals write a statement file, its FilesDAO row and the DataCount rows, then
 * start the automatic upload.
 */
package com.sydatec.eco_link2.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.db.DataCountDAO;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.DataCount;
import com.sydatec.eco_link2.models.History;
import com.sydatec.eco_link2.models.InfoReleve;
import com.sydatec.eco_link2.models.LogParam;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.totem.models.Totem;
import com.sydatec.eco_link2.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The app's link to the counters and totems. Started by MainActivity and bound by the fragments,
 * which send it request codes through a Messenger; it answers to msg.replyTo (when set) and with
 * local broadcasts. Device work runs in order on the service's HandlerThread.
 *
 * PROTOCOL. RFCOMM socket, serial-port UUID SPP_UUID, UTF-8 text.
 * The service writes one request line "WORD[ args]\n" and reads reply lines, split at "\n" only,
 * up to a line "END" (success) or a line starting "ERR" (failure). A line starting with "\r"
 * continues the previous one (a totem frame keeps its own "\n\r" separators). A device whose name
 * is longer than 11 characters and starts "ETOT", or has 11 characters and starts "ED", is a totem.
 * Counter requests (reply lines before END):
 *   INFO                      SERIAL= NAME= COMMENT= SOFT= VSOFT= HARD= TYPECOM= BASE= BUILD=yyyyMMdd
 *                             SETUP=yyyyMMdd [GSMNUM=] [GPS=iso6709] QCC=slash list QTG=slash list
 *                             CLOCK=ddMMyyyyHHmmss [LOGPARAM=2048 hex digits], and per item
 *                             SENSOR=idx;ref;hw;sw;i2c;count;state;battery;p0,..,p9 (combo-2) or
 *                             SENSOR=idx;count;sensitivity;tempo (combo-1),
 *                             PRACTICE=idxCount;idxSensor;practice letter;way letter;count,
 *                             HISTO=index;yyyyMMddHHmm;pointerOffset;pageOffset;used 0|1;current 0|1
 *   COUNTS                    COUNT=idxCount;count per practice
 *   CLOCK                     CLOCK=ddMMyyyyHHmmss
 *   SETCLOCK ddMMyyyyHHmmss, NAME text, COMMENT text, GPS iso6709, RESET (live counts to 0), PAIR,
 *   SETSENSOR idx;p0,..,p9 (combo-2) or SETSENSOR idx;sensitivity;tempo (combo-1), NEWHISTO (a
 *   new current history at the device clock), MODEM START [BLACKLIST], MODEM STOP: nothing
 *   HISTO                     HISTO= lines as in INFO
 *   DATA idxCount from        PTR=start;stop then D=yyyyMMddHHmmss;count per record, oldest
 *                             first; from = yyyyMMddHHmmss, ALL (since setup) or RAW (whole memory)
 *   MODEM LOG                 L=line per new modem log line, then STATE=RUN|DONE|TIMEOUT
 * Totem requests: INFO (every frame Totem.decodeTrame reads), and the commands DCAI=n .. DCCU=n,
 * DRJ=HH:MM, DRA=dd/MM, L0O=n, L1O=n, SD=dd/MM/yyyy, SH=HH:mm:ss, DD, SHADOW=0|1 (nothing).
 */
public class BluetoothService extends Service {

    /** Demo mode: no Bluetooth, file or database work; the demo counters and totem answer. */
    public static boolean BOUCHON = false;

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Local broadcast actions. The service itself also listens for ACTION_DISCONNECT, which any
     * screen can send to drop the link.
     */
    public static final String ACTION_DISCONNECT = "com.sydatec.ecolink.ACTION_DISCONNECT";
    public static final String ACTION_COUNTER_CHANGED = "com.sydatec.ecolink.ACTION_COUNTER_CHANGED";
    public static final String ACTION_COUNTER_COUNT_CHANGED = "com.sydatec.ecolink.ACTION_COUNTER_COUNT_CHANGED";
    public static final String ACTION_COUNTER_END_REFRESH = "com.sydatec.ecolink.ACTION_COUNTER_END_REFRESH";
    public static final String ACTION_MEASUREMENT_BEGIN = "com.sydatec.ecolink.ACTION_MEASUREMENT_BEGIN";
    public static final String ACTION_MEASUREMENT_PROGRESSED = "com.sydatec.ecolink.ACTION_MEASUREMENT_PROGRESSED";
    public static final String ACTION_MEASUREMENT_DONE = "com.sydatec.ecolink.ACTION_MEASUREMENT_DONE";
    public static final String ACTION_END_RETRIEVE = "com.sydatec.ecolink.ACTION_END_RETRIEVE";
    public static final String ACTION_TOTEM_CHANGED = "com.sydatec.ecolink.ACTION_TOTEM_CHANGED";
    public static final String ACTION_DEBUG_GSM_CHANGED = "com.sydatec.ecolink.ACTION_DEBUG_GSM_CHANGED";

    /**
     * Keys of the request bundles and of the broadcast extras.
     */
    public static final String EXTRAS_BLUETOOTH_DEVICE = "com.sydatec.ecolink.EXTRAS_BLUETOOTH_DEVICE";
    public static final String EXTRAS_BLUETOOTH_DEVICE_ID_BOUCHON = "com.sydatec.ecolink.EXTRAS_BLUETOOTH_DEVICE_ID_BOUCHON";
    public static final String EXTRAS_COUNTER_NAME = "com.sydatec.ecolink.EXTRAS_COUNTER_NAME";
    public static final String EXTRAS_COUNTER_COMMENT = "com.sydatec.ecolink.EXTRAS_COUNTER_COMMENT";
    public static final String EXTRAS_COUNTER_GPS_LATITUDE = "com.sydatec.ecolink.EXTRAS_COUNTER_GPS_LATITUDE";
    public static final String EXTRAS_COUNTER_GPS_LONGITUDE = "com.sydatec.ecolink.EXTRAS_COUNTER_GPS_LONGITUDE";
    public static final String EXTRAS_HISTORY = "com.sydatec.ecolink.EXTRAS_HISTORY";
    public static final String EXTRAS_SAVE_HISTORY = "com.sydatec.ecolink.EXTRAS_SAVE_HISTORY";
    public static final String EXTRAS_DATE_TO_RETRIEVE = "com.sydatec.ecolink.EXTRAS_DATE_TO_RETRIEVE";
    public static final String EXTRAS_SENSOR = "com.sydatec.ecolink.EXTRAS_SENSOR";
    public static final String EXTRAS_MODE_REMOVE_BLACKLIST_NETWORK = "com.sydatec.ecolink.EXTRAS_MODE_REMOVE_BLACKLIST_NETWORK";
    public static final String EXTRAS_NB_PRACTICES = "com.sydatec.ecolink.EXTRAS_NB_PRACTICES";
    public static final String EXTRAS_CURRENT_PRACTICE = "com.sydatec.ecolink.EXTRAS_CURRENT_PRACTICE";
    public static final String EXTRAS_MEASUREMENT_DATE_BEGIN = "com.sydatec.ecolink.EXTRAS_MEASUREMENT_DATE_BEGIN";
    public static final String EXTRAS_MEASUREMENT_DATE_END = "com.sydatec.ecolink.EXTRAS_MEASUREMENT_DATE_END";
    public static final String EXTRAS_MEASURE_TOTAL = "com.sydatec.ecolink.EXTRAS_MEASURE_TOTAL";
    public static final String EXTRAS_MEASUREMENT_NB_COUNTS = "com.sydatec.ecolink.EXTRAS_MEASUREMENT_NB_COUNTS";
    public static final String EXTRAS_MEASURE_PRACTICE = "com.sydatec.ecolink.EXTRAS_MEASURE_PRACTICE";
    public static final String EXTRAS_TOTEM_SHADOW_MODE = "com.sydatec.ecolink.totem.EXTRAS_TOTEM_SHADOW_MODE";
    public static final String EXTRAS_TOTEM_COMMAND_VALUE = "com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE";

    /**
     * Set in onCreate, so MainActivity can reach the live service through getInstance.
     */
    private static BluetoothService sInstance;

    /**
     * volatile because these are written on the handler thread and by disconnect on the main
     * thread, and read by the screens.
     */
    private volatile Link mLink;
    private volatile Counter mCounter;
    private volatile Totem mTotem;
    /**
     * Modem test log, grown by mModemPoll and cleared by request 29.
     */
    private String mDebugGSM = "";
    /**
     * Lets ACTION_COUNTER_END_REFRESH go out only on the first successful refresh of each
     * connection; connect resets it.
     */
    private boolean mEndRefreshSent;
    /**
     * Client of the last modem test, told 32 on a timeout.
     */
    private Messenger mModemReplyTo;
    private HandlerThread mThread;
    private Handler mHandler;

    /** One request and its reply lines (without END); an ERR reply or a lost link throws. */
    private interface Link {
        /**
         * Blocks until END and runs on the handler thread.
         */
        ArrayList<String> ask(String request) throws IOException;
        void close();
    }

    public static BluetoothService getInstance() {
        return sInstance;
    }

    public Counter getCounter() {
        return mCounter;
    }

    public Totem getTotem() {
        return mTotem;
    }

    public String getDebugGSM() {
        return mDebugGSM;
    }

    /**
     * Returns 0 while no counter has been read, otherwise the TYPECOM value read from INFO.
     */
    public int getCounterTypeCommunication() {
        Counter c = mCounter;
        return c == null ? 0 : c.getmCounterTypeCommunication();
    }

    /** The text made of the given character codes (a device date, as LogParam reads it). */
    public static String stringFromArray(int[] a) {
        // For example, {49, 50} gives "12".
        StringBuilder sb = new StringBuilder();
        for (int c : a)
            sb.append((char) c);
        return sb.toString();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // One thread does all device work, so two requests never use the Link at once, and a
        // blocking read only delays the requests behind it.
        mThread = new HandlerThread("BluetoothService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A poll still waiting behind this one makes this one useless.
                if ((msg.what == 27 || msg.what == 101) && hasMessages(msg.what))
                    return;
                // Any exception is logged and dropped so the thread goes on serving the next
                // requests. A failure not handled inside the request sends no reply.
                try {
                    handleRequest(msg);
                } catch (Exception e) {
                    Log.w("BluetoothService", "request " + msg.what + " failed", e);
                }
            }
        };
        // Registered for the service's lifetime, so a disconnect broadcast is handled on the main
        // thread even while a request blocks the handler thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDisconnectReceiver, new IntentFilter(ACTION_DISCONNECT));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a Messenger on the same Handler, so all screens share one queue.
        return new Messenger(mHandler).getBinder();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDisconnectReceiver);
        // The link is closed before the thread quits, which ends any read that may be blocking it.
        disconnect();
        mThread.quit();
        super.onDestroy();
    }

    /** Cancels a connection attempt or closes the link; the device I/O under way then fails. */
    private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect();
        }
    };

    private void disconnect() {
        Link link = mLink;
        // The fields are cleared before closing, so the request whose read the close breaks, and
        // every later one, finds no link.
        mLink = null;
        mCounter = null;
        mTotem = null;
        if (link != null)
            link.close();
    }

    /**
     * Each request has fixed reply codes; for example, 8 answers 9 on success and 10 on failure.
     */
    private void handleRequest(Message msg) throws Exception {
        Bundle data = msg.getData();
        if (msg.what == 1) {
            // Code 1 is the only request served without a link.
            connect(msg);
            return;
        }
        // Without a link, every other request is dropped with no reply.
        if (mLink == null)
            return;
        switch (msg.what) {
            case 4:
                // Code 4 refreshes whichever device is connected; mTotem is set at connect time.
                if (mTotem != null) {
                    refreshTotem();
                } else {
                    readCounter();
                    send(new Intent(ACTION_COUNTER_CHANGED));
                    // Sent once per connection; later refreshes send only ACTION_COUNTER_CHANGED.
                    if (!mEndRefreshSent)
                        send(new Intent(ACTION_COUNTER_END_REFRESH));
                    mEndRefreshSent = true;
                }
                break;
            case 5:
                try {
                    mLink.ask("PAIR");
                } finally {
                    // The pairing screen knows no failure reply; the 13 and 4 that follow end it.
                    reply(msg, 6);
                }
                break;
            case 8:
                // A newline would end the request line early, so it becomes a space. A missing
                // extra sends an empty text.
                String name = data.getString(EXTRAS_COUNTER_NAME, "").replace('\n', ' ');
                String comment = data.getString(EXTRAS_COUNTER_COMMENT, "").replace('\n', ' ');
                // The local counter and its row change only after both writes succeed; a failure
                // replies 10.
                if (!ask(msg, "NAME " + name, 10) || !ask(msg, "COMMENT " + comment, 10))
                    return;
                mCounter.setName(name);
                mCounter.setComment(comment);
                updateCounterRow(null);
                send(new Intent(ACTION_COUNTER_CHANGED));
                reply(msg, 9);
                break;
            case 50:
                Counter c = mCounter;
                c.setLatitude(data.getDouble(EXTRAS_COUNTER_GPS_LATITUDE));
                c.setLongitude(data.getDouble(EXTRAS_COUNTER_GPS_LONGITUDE));
                // updateCounter stores the ISO 6709 text, which the two setters leave as it was.
                c.setmGPSCoordinateISO6709(c.getmGPSCoordinateISO6709());
                // Fails with 10, as request 8 does.
                if (!ask(msg, "GPS " + c.getmGPSCoordinate(), 10))
                    return;
                updateCounterRow(false);
                send(new Intent(ACTION_COUNTER_CHANGED));
                reply(msg, 9);
                break;
            case 12:
                readClock();
                send(new Intent(ACTION_COUNTER_CHANGED));
                break;
            case 13:
                // Sends the phone's current time in the counter's clock format; replies 14 on
                // success and 15 on failure.
                if (ask(msg, "SETCLOCK " + Counter.sCurrentDateFormat.format(new Date()), 15))
                    reply(msg, 14);
                break;
            case 17:
            case 28:
            case 36:
            case 37:
                retrieve(msg);
                break;
            case 21:
                setSensor(msg);
                break;
            case 24:
                if (!ask(msg, "RESET", 26))
                    return;
                // The local counts are zeroed too, so the display matches without another INFO.
                for (Practice p : mCounter.getPractices())
                    p.setCount(0);
                reply(msg, 25);
                break;
            case 27:
                // substring(6) drops "COUNT=". The first field picks the practice by its count
                // index, and a line matching no practice is ignored.
                for (String line : mLink.ask("COUNTS")) {
                    String[] f = line.substring(6).split(";");
                    for (Practice p : mCounter.getPractices())
                        if (p.getIndexCount() == Integer.parseInt(f[0]))
                            p.setCount(Long.parseLong(f[1]));
                }
                send(new Intent(ACTION_COUNTER_COUNT_CHANGED));
                break;
            case 29:
                // The log is cleared and shown empty before the test starts, even if MODEM START
                // then fails with 31.
                mDebugGSM = "";
                send(new Intent(ACTION_DEBUG_GSM_CHANGED));
                if (!ask(msg, data.getBoolean(EXTRAS_MODE_REMOVE_BLACKLIST_NETWORK) ? "MODEM START BLACKLIST" : "MODEM START", 31))
                    return;
                mModemReplyTo = msg.replyTo;
                // The first log read comes a second after the start, and mModemPoll then reposts
                // itself while the state is RUN.
                mHandler.postDelayed(mModemPoll, 1000);
                break;
            case 30:
                // The poll is removed first, so no MODEM LOG follows the stop.
                mHandler.removeCallbacks(mModemPoll);
                mLink.ask("MODEM STOP");
                break;
            case 33:
                try {
                    // The log is saved as a GSM statement with the DEBUGGSM_ prefix and no data
                    // rows. In demo mode nothing is written, but 34 is still sent.
                    if (!BOUCHON)
                        saveStatement("DEBUGGSM_", RetrieveFile.TYPE_RELEVE_GSM, "\n[DEBUG_GSM]\n" + mDebugGSM + "\n[visio]\n[DATA]\n", new Date(), new Date(), 0);
                } catch (Exception e) {
                    reply(msg, 35);
                    return;
                }
                reply(msg, 34);
                break;
            case 100:
                // The bundle's single entry is the command: key L0O with value 3 sends L0O=3.
                // Replies 9 on success and 10 on failure.
                String key = data.keySet().iterator().next();
                if (ask(msg, key + "=" + data.getString(key), 10))
                    reply(msg, 9);
                break;
            case 101:
                refreshTotem();
                break;
            case 102:
                // Sends SHADOW=1 or SHADOW=0 from the boolean extra; a failure is only logged by
                // the handler.
                mLink.ask("SHADOW=" + (data.getBoolean(EXTRAS_TOTEM_SHADOW_MODE) ? 1 : 0));
                break;
            case 103:
                mLink.ask(data.getString(EXTRAS_TOTEM_COMMAND_VALUE));
                break;
            case 104:
                // The totem date format gives a date and a time separated by a space, which are
                // sent as SD= and then SH=.
                String[] now = Totem.sBuildDateFormatTotem.format(new Date()).split(" ");
                mLink.ask("SD=" + now[0]);
                mLink.ask("SH=" + now[1]);
                break;
        }
    }

    /** Code 1: opens the link (a demo device in demo mode), reply 2, or 3 on failure. */
    private void connect(Message msg) {
        // Any previous link is closed first, so only one device is connected at a time.
        disconnect();
        mEndRefreshSent = false;
        Bundle data = msg.getData();
        if (BOUCHON) {
            int id = data.getInt(EXTRAS_BLUETOOTH_DEVICE_ID_BOUCHON);
            mLink = new DemoDevice(id);
            if (id == 2)
                mTotem = new Totem();
            reply(msg, 2);
            return;
        }
        BluetoothDevice device = data.getParcelable(EXTRAS_BLUETOOTH_DEVICE);
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            SocketLink link = new SocketLink(socket);
            // mLink is set before the blocking connect, so a disconnect broadcast can close the
            // socket and abort the attempt.
            mLink = link;
            socket.connect();
            link.open();
            String name = device.getName();
            // For example, ETOT-0123456789 (15 characters, starting with ETOT) is a totem; any
            // other name is a counter.
            if (name != null && ((name.length() > 11 && name.startsWith("ETOT")) || (name.length() == 11 && name.startsWith("ED"))))
                mTotem = new Totem();
            reply(msg, 2);
        } catch (Exception e) {
            Log.w("BluetoothService", "connection failed", e);
            // A cancelled attempt (ACTION_DISCONNECT) has already closed the link: no reply.
            if (mLink != null) {
                disconnect();
                reply(msg, 3);
            }
        }
    }

    /** Code 4 on a counter: builds the Counter from INFO and finds or adds its database row. */
    private void readCounter() throws IOException, ParseException {
        HashMap<String, String> v = new HashMap<>();
        ArrayList<String[]> sensors = new ArrayList<>();
        ArrayList<String[]> practices = new ArrayList<>();
        ArrayList<String> histories = new ArrayList<>();
        // split with a limit of 2 keeps any '=' inside a value. SENSOR, PRACTICE and HISTO repeat,
        // so they go into lists, and a line without '=' is ignored.
        for (String line : mLink.ask("INFO")) {
            String[] kv = line.split("=", 2);
            if (kv[0].equals("SENSOR"))
                sensors.add(kv[1].split(";"));
            else if (kv[0].equals("PRACTICE"))
                practices.add(kv[1].split(";"));
            else if (kv[0].equals("HISTO"))
                histories.add(line);
            else if (kv.length == 2)
                v.put(kv[0], kv[1]);
        }
        // A missing TYPECOM, BASE or VSOFT makes parseInt throw; the request then ends in the
        // handler's log with no broadcast.
        int typeCom = Integer.parseInt(v.get("TYPECOM"));
        Counter c = new Counter(v.get("SERIAL"), v.get("NAME"), v.get("COMMENT"), v.get("SOFT"), v.get("HARD"),
                Integer.parseInt(v.get("BASE")), sensors.size(), practices.size(), v.get("BUILD"), v.get("GSMNUM"),
                typeCom, Integer.parseInt(v.get("VSOFT")), v.get("SETUP"));
        // Set before the sensors are built: Sensor reads the current counter's serial.
        mCounter = c;
        Sensor[] s = new Sensor[sensors.size()];
        for (int i = 0; i < s.length; i++) {
            String[] f = sensors.get(i);
            // Combo-1 fields are idx;count;sensitivity;tempo; otherwise the combo-2 layout
            // applies, with the comma-separated parameter list in field 8.
            if (typeCom == 1) {
                s[i] = new Sensor(this, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            } else {
                String[] p = f[8].split(",");
                int[] params = new int[p.length];
                for (int j = 0; j < p.length; j++)
                    params[j] = Integer.parseInt(p[j]);
                s[i] = new Sensor(this, Integer.parseInt(f[0]), f[1], params, f[2], f[3], Integer.parseInt(f[4]),
                        Integer.parseInt(f[5]), Integer.parseInt(f[6]), Integer.parseInt(f[7]));
            }
        }
        c.setSensors(s);
        Practice[] p = new Practice[practices.size()];
        for (int i = 0; i < p.length; i++) {
            String[] f = practices.get(i);
            // Fields: count index, sensor index, practice letter, way letter and live count.
            p[i] = new Practice(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f[2], f[3], Long.parseLong(f[4]));
        }
        c.setPractices(p);
        setHistories(c, histories);
        if (v.get("QCC") != null)
            c.setQCC(v.get("QCC"));
        if (v.get("QTG") != null)
            c.setQTG(v.get("QTG"));
        c.setmGPSCoordinateISO6709(v.get("GPS"));
        c.setCurrentDate(Counter.sCurrentDateFormat.parse(v.get("CLOCK")));
        String logParam = v.get("LOGPARAM");
        if (logParam != null) {
            // Two hex digits per value, so the 2048 digits of the protocol give 1024 values; for
            // example, "1F" becomes 31.
            int[] block = new int[logParam.length() / 2];
            for (int i = 0; i < block.length; i++)
                block[i] = Integer.parseInt(logParam.substring(2 * i, 2 * i + 2), 16);
            c.setmLogParam(LogParam.get(block));
        }
        // Demo counters get no database row.
        if (BOUCHON)
            return;
        CounterDAO dao = new CounterDAO(this);
        dao.open();
        Counter row = dao.getCounter(c.getSerialNumber());
        // A known serial keeps its row id; a new one gets the id that addCounter returns.
        c.setId_DAO(row != null ? row.getId_DAO() : dao.addCounter(c));
        dao.close();
    }

    /** HISTO= lines into the counter's histories, newest first, and its current history. */
    private void setHistories(Counter c, ArrayList<String> lines) {
        History[] h = new History[lines.size()];
        for (int i = 0; i < h.length; i++) {
            // substring(6) drops "HISTO=". The fields are as in INFO, and the used and current
            // flags are true when "1".
            String[] f = lines.get(i).substring(6).split(";");
            h[i] = new History(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4].equals("1"), f[5].equals("1"));
        }
        Arrays.sort(h, Collections.reverseOrder());
        c.setHistories(h);
        // The first history after sorting is the default, and any flagged current one replaces it,
        // the last flagged one winning. No history gives null.
        c.setCurrentHistory(h.length > 0 ? h[0] : null);
        for (History history : h)
            if (history.isCurrent())
                c.setCurrentHistory(history);
    }

    private void readClock() throws IOException, ParseException {
        // Takes the first reply line without "CLOCK="; an empty reply throws.
        mCounter.setCurrentDate(Counter.sCurrentDateFormat.parse(mLink.ask("CLOCK").get(0).substring(6)));
    }

    /**
     * Writes mCounter to its row, passing synchroGps to updateCounter as given: null from request
     * 8, false from request 50.
     */
    private void updateCounterRow(Boolean synchroGps) {
        if (BOUCHON)
            return;
        CounterDAO dao = new CounterDAO(this);
        dao.open();
        dao.updateCounter(mCounter, synchroGps);
        dao.close();
    }

    /** Code 21: writes the sent Sensor's parameters, then copies them into the counter's sensor. */
    private void setSensor(Message msg) {
        Sensor s = msg.getData().getParcelable(EXTRAS_SENSOR);
        // A copy is sent and then stored, so the counter's sensor does not share its array with
        // the parcel.
        int[] params = s.getParameters().clone();
        Integer sensitivity = s.getmSensibilite();
        Integer tempo = s.getmTempo();
        String values;
        // For example, a combo-1 sensitivity of 2 and tempo of 5 on sensor 1 sends SETSENSOR
        // 1;2;5, and combo-2 parameters 0,150,0 send SETSENSOR 1;0,150,0.
        if (getCounterTypeCommunication() == 1) {
            values = sensitivity + ";" + tempo;
        } else {
            values = "";
            for (int p : params)
                values += (values.isEmpty() ? "" : ",") + p;
        }
        if (!ask(msg, "SETSENSOR " + s.getIndex() + ";" + values, 23))
            return;
        // The counter's sensor with the same index takes the values only after the write succeeds.
        // Replies 23 on failure and 22 on success.
        for (Sensor own : mCounter.getSensors()) {
            if (own.getIndex() == s.getIndex()) {
                own.setParameters(params);
                own.setmSensibilite(sensitivity);
                own.setmTempo(tempo);
            }
        }
        reply(msg, 22);
    }

    /**
     * Codes 17, 28, 36 and 37: reads the records of every practice since the asked point, writes
     * the statement file with its rows and sends the summary; reply 18, 20 (no record) or 19.
     */
    private void retrieve(Message msg) {
        Counter c = mCounter;
        Bundle data = msg.getData();
        String from;
        int type;
        String prefix = "";
        if (msg.what == 17) {
            History h = data.getParcelable(EXTRAS_HISTORY);
            from = Counter.sStatementFileNameDateFormat.format(h.getDate());
            // The newest used history is the automatic retrieval.
            type = RetrieveFile.TYPE_RELEVE_AUTO;
            // Request 17 reads from a history's date. The type is AUTO, unless some used history
            // is later, in which case it is HISTO.
            for (History other : c.getHistories())
                if (other.isUsed() && other.getDate() != null && other.getDate().after(h.getDate()))
                    type = RetrieveFile.TYPE_RELEVE_HISTO;
        } else if (msg.what == 28) {
            // Request 28 reads from a chosen time given in epoch ms.
            from = Counter.sStatementFileNameDateFormat.format(new Date(data.getLong(EXTRAS_DATE_TO_RETRIEVE)));
            type = RetrieveFile.TYPE_RELEVE_DATE;
        } else if (msg.what == 36) {
            from = "ALL";
            type = RetrieveFile.TYPE_RELEVE_TOUT;
            prefix = "all_";
        } else {
            from = "RAW";
            type = RetrieveFile.TYPE_RELEVE_DMP;
        }
        Practice[] practices = c.getPractices();
        int n = practices.length;
        // Records by date text (yyyyMMddHHmmss sorts as time), one count per practice.
        TreeMap<String, int[]> records = new TreeMap<>();
        // Sum of each practice's records, used for the summary.
        int[] totals = new int[n];
        // Widest pointer range over all practices; it stays at MAX_VALUE and 0 if no PTR line
        // comes.
        int ptrStart = Integer.MAX_VALUE;
        int ptrStop = 0;
        send(new Intent(ACTION_MEASUREMENT_BEGIN).putExtra(EXTRAS_NB_PRACTICES, n));
        try {
            // The clock is read first, so mCounter holds the device time of this retrieval.
            readClock();
            for (int k = 0; k < n; k++) {
                for (String line : mLink.ask("DATA " + practices[k].getIndexCount() + " " + from)) {
                    if (line.startsWith("PTR=")) {
                        String[] f = line.substring(4).split(";");
                        ptrStart = Math.min(ptrStart, Integer.parseInt(f[0]));
                        ptrStop = Math.max(ptrStop, Integer.parseInt(f[1]));
                    } else if (line.startsWith("D=")) {
                        String[] f = line.substring(2).split(";");
                        // Records of the same time from different practices share one row, and a
                        // time missing for a practice leaves its 0. For example, practice 1 giving
                        // 4 and practice 2 giving 2 at one time make {4, 2}.
                        int[] record = records.get(f[0]);
                        if (record == null)
                            records.put(f[0], record = new int[n]);
                        record[k] = Integer.parseInt(f[1]);
                        totals[k] += record[k];
                    }
                }
                // Progress counts the finished practices, from 1 to n, against
                // EXTRAS_NB_PRACTICES.
                send(new Intent(ACTION_MEASUREMENT_PROGRESSED).putExtra(EXTRAS_CURRENT_PRACTICE, k + 1));
            }
        } catch (Exception e) {
            Log.w("BluetoothService", "retrieve failed", e);
            // DONE is sent on failure too, so the progress display closes before reply 19.
            send(new Intent(ACTION_MEASUREMENT_DONE));
            reply(msg, 19);
            return;
        }
        send(new Intent(ACTION_MEASUREMENT_DONE));
        // With no record, replies 20 and writes no file and no new history.
        if (records.isEmpty()) {
            reply(msg, 20);
            return;
        }
        Date begin;
        Date end;
        try {
            if (data.getBoolean(EXTRAS_SAVE_HISTORY)) {
                // With EXTRAS_SAVE_HISTORY, a new history starts at the device clock and the
                // history list is read again before the statement is written.
                mLink.ask("NEWHISTO");
                setHistories(c, mLink.ask("HISTO"));
                send(new Intent(ACTION_COUNTER_CHANGED));
            }
            // For example, PTR 10;40 from one practice and 12;45 from another store 10 and 45,
            // with the number of distinct times.
            c.setmInfoReleve(new InfoReleve(ptrStart, ptrStop, records.size()));
            // The first and last keys are the oldest and newest times, because the fixed-width
            // text sorts as time.
            begin = Counter.sStatementFileNameDateFormat.parse(records.firstKey());
            end = Counter.sStatementFileNameDateFormat.parse(records.lastKey());
            if (!BOUCHON)
                saveRecords(c, prefix, type, records, begin, end);
        } catch (Exception e) {
            Log.w("BluetoothService", "statement failed", e);
            reply(msg, 19);
            return;
        }
        // Reply 18 goes out before the summary broadcast.
        reply(msg, 18);
        Intent summary = new Intent(ACTION_END_RETRIEVE)
                .putExtra(EXTRAS_MEASUREMENT_DATE_BEGIN, begin)
                .putExtra(EXTRAS_MEASUREMENT_DATE_END, end)
                .putExtra(EXTRAS_MEASUREMENT_NB_COUNTS, n);
        int total = 0;
        for (int k = 0; k < n; k++) {
            // One extra per practice, keyed EXTRAS_MEASURE_PRACTICE plus its 1-based number,
            // followed by the total over all practices.
            summary.putExtra(EXTRAS_MEASURE_PRACTICE + (k + 1), totals[k]);
            total += totals[k];
        }
        send(summary.putExtra(EXTRAS_MEASURE_TOTAL, total));
    }

    /** The statement file of a retrieval, its FilesDAO row and the chart's DataCount rows. */
    private void saveRecords(Counter c, String prefix, int type, TreeMap<String, int[]> records, Date begin, Date end) throws Exception {
        Practice[] practices = c.getPractices();
        StringBuilder body = new StringBuilder("\n" + Counter.VISIO_HEADER + "\n[DATA]\n");
        for (Map.Entry<String, int[]> record : records.entrySet()) {
            // One line per time: the date in the statement format, then ';' and each practice's
            // count in practice order.
            body.append(Counter.sStatementFileDateFormat.format(Counter.sStatementFileNameDateFormat.parse(record.getKey())));
            for (int count : record.getValue())
                body.append(';').append(count);
            body.append('\n');
        }
        saveStatement(prefix, type, body.toString(), begin, end, records.size());
        DataCountDAO dao = new DataCountDAO(this);
        SQLiteDatabase db = dao.open();
        // In the overwrite mode, the counter's earlier rows are removed before the new ones go in.
        if (Preferences.current_Preferences.getDatabase_save_Mode() == Preferences.OVERWRITE)
            dao.delete(c.getSerialNumber());
        HashSet<Long> stored = new HashSet<>(); // in the add mode, a time already stored is kept once
        for (ArrayList<Object> row : dao.getDataCounts(c.getSerialNumber()).getListeData())
            stored.add(((Date) row.get(0)).getTime());
        // All rows go in one transaction: an exception rolls them all back in endTransaction, and
        // the database is closed either way.
        db.beginTransaction();
        try {
            for (Map.Entry<String, int[]> record : records.entrySet()) {
                long time = Counter.sStatementFileNameDateFormat.parse(record.getKey()).getTime();
                // add returns false for a time already stored, and that whole time is skipped.
                if (!stored.add(time))
                    continue;
                // The channel is the 1-based practice position. Practice and way are stored as
                // enum ordinals, as ChartActivity reads them.
                for (int k = 0; k < practices.length; k++)
                    dao.addData(new DataCount(c.getSerialNumber(), k + 1, practices[k].getName().ordinal(),
                            practices[k].getWay().ordinal(), time, record.getValue()[k]));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            dao.close();
        }
        // Once the file and its rows are stored, the automatic upload is started.
        Utils.start_auto_upload();
    }

    /** Writes "<prefix><serial>_<yyyyMMddHHmmss>.txt" (the counter's text, then body) and its row. */
    private void saveStatement(String prefix, int type, String body, Date begin, Date end, int nbData) throws IOException {
        Counter c = mCounter;
        RetrieveFile f = new RetrieveFile();
        // A second file within the same second takes the next free second, not the first one's name.
        for (long t = System.currentTimeMillis(); f.getFile() == null || f.getFile().exists(); t += 1000)
            f.setFilename(prefix + c.getSerialNumber() + "_" + Counter.sStatementFileNameDateFormat.format(new Date(t)) + ".txt");
        // Creates the statement folder if needed.
        f.getFile().getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f.getFile());
        // The header depends on the counter's combo type and is followed by the body, all in
        // UTF-8.
        out.write(((c.getmCounterTypeCommunication() == 1 ? c.toStatementFileStringC1() : c.toStatementFileStringC2()) + body).getBytes("UTF-8"));
        out.close();
        // A new file starts with STATUS_NONE and is linked to the counter's row id.
        f.setStatus(RetrieveFile.STATUS_NONE);
        f.setType(type);
        f.setNbData(nbData);
        f.setBegin(calendar(begin));
        f.setEnd(calendar(end));
        f.setRetrieveDate(new GregorianCalendar());
        FilesDAO dao = new FilesDAO(this);
        dao.open();
        dao.addFile(f, c.getId_DAO());
        dao.close();
    }

    private static GregorianCalendar calendar(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    /** Reads the modem log every second while the test runs; reply 32 on the counter's timeout. */
    private final Runnable mModemPoll = new Runnable() {
        @Override
        public void run() {
            // L= lines join into one log chunk, each ending in \r\n, and STATE= gives RUN, DONE or
            // TIMEOUT.
            String state = "";
            try {
                String log = "";
                for (String line : mLink.ask("MODEM LOG")) {
                    if (line.startsWith("L="))
                        log += line.substring(2) + "\r\n";
                    else if (line.startsWith("STATE="))
                        state = line.substring(6);
                }
                if (!log.isEmpty()) {
                    mDebugGSM += log;
                    send(new Intent(ACTION_DEBUG_GSM_CHANGED));
                }
            } catch (Exception e) {
                // A failed read, for example after a disconnect, ends the polling without a reply.
                return;
            }
            // RUN polls again a second later, DONE stops quietly, and TIMEOUT stops and tells the
            // test's client 32.
            if (state.equals("RUN"))
                mHandler.postDelayed(this, 1000);
            else if (state.equals("TIMEOUT") && mModemReplyTo != null)
                reply(mModemReplyTo, 32);
        }
    };

    /** INFO frames of the totem into its Totem, then ACTION_TOTEM_CHANGED. */
    private void refreshTotem() throws IOException {
        Totem totem = mTotem;
        // Each INFO line is one frame, its continuation lines already joined by SocketLink.
        for (String frame : mLink.ask("INFO"))
            totem.decodeTrame(frame);
        send(new Intent(ACTION_TOTEM_CHANGED));
    }

    /** Sends a request; on failure replies failCode and returns false. */
    private boolean ask(Message msg, String request, int failCode) {
        try {
            mLink.ask(request);
            return true;
        } catch (Exception e) {
            Log.w("BluetoothService", request + " failed", e);
            reply(msg, failCode);
            return false;
        }
    }

    private void reply(Message msg, int what) {
        reply(msg.replyTo, what);
    }

    private void reply(Messenger to, int what) {
        // A request sent without replyTo gets no reply, but the broadcasts still go out.
        if (to == null)
            return;
        try {
            to.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            Log.w("BluetoothService", "reply " + what + " lost", e);
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The RFCOMM link: request lines out, reply lines in up to END or ERR. */
    private static class SocketLink implements Link {
        private final BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;

        SocketLink(BluetoothSocket socket) {
            mSocket = socket;
        }

        /**
         * Called by connect after socket.connect; ask needs these streams.
         */
        void open() throws IOException {
            mIn = new BufferedInputStream(mSocket.getInputStream());
            mOut = mSocket.getOutputStream();
        }

        @Override
        public synchronized ArrayList<String> ask(String request) throws IOException {
            mOut.write((request + "\n").getBytes("UTF-8"));
            mOut.flush();
            ArrayList<String> reply = new ArrayList<>();
            while (true) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                // Bytes are collected up to '\n' and the whole line is decoded at once, so a
                // multi-byte UTF-8 character is never split. The end of the stream throws.
                while ((b = mIn.read()) != '\n') {
                    if (b < 0)
                        throw new IOException("link closed");
                    line.write(b);
                }
                String text = line.toString("UTF-8");
                if (text.equals("END"))
                    return reply;
                if (text.startsWith("ERR"))
                    throw new IOException(text);
                // For example, "HW: V1.0" followed by "\rSW: V2.30" becomes "HW: V1.0\n\rSW:
                // V2.30", restoring the frame's own separator. A "\r" line with nothing before it
                // is kept on its own.
                if (text.startsWith("\r") && !reply.isEmpty())
                    reply.set(reply.size() - 1, reply.get(reply.size() - 1) + "\n" + text);
                else
                    reply.add(text);
            }
        }

        @Override
        public void close() {
            try {
                // Closing the socket also makes a read blocked in ask fail, which ends the request
                // under way.
                mSocket.close();
            } catch (IOException e) {
                Log.w("BluetoothService", "close failed", e);
            }
        }
    }

    /**
     * Demo mode's devices, answering the protocol from their own state: 0 X012345DEMO a combo-2
     * counter, 1 MCPG005DEMO a combo-1 counter, 2 ETOT-0123456789 a totem.
     */
    private static class DemoDevice implements Link {
        private static final String[] MODEM_LOG = {"AT+CCID", "+CCID: 8933150319000000000", "OK", "AT+CSQ",
                "+CSQ: 20,0", "OK", "AT+COPS?", "+COPS: 0,0,\"DEMO\"", "OK", "AT+CGREG?", "+CGREG: 0,1", "OK",
                "AT$FTPOPEN", "OK", "AT$FTPPUT demo.txt", "OK", "AT$FTPCLOSE", "OK"};
        private final int mId;
        private final Random mRandom = new Random();
        /**
         * mSetup is the setup time in epoch ms and mBase the record period in seconds.
         */
        private final long mSetup;
        private final int mBase;
        private final ArrayList<Long> mHistories = new ArrayList<>();
        /**
         * Live counts of up to four practices; device 1 uses only the first two.
         */
        private final long[] mCounts = {120, 95, 40, 38};
        private final int[][] mParams = {{0, 150, 0x01C0, 40, 0, 0, 0, 0, 0, 0}, {0, 500, 0x0101, 0, 0, 0, 0, 0, 0, 0}};
        private final int[][] mSensitivityTempo = {{0, 0}};
        private final LinkedHashMap<String, String> mTotem = new LinkedHashMap<>();
        private String mName;
        private String mComment = "Demo";
        private String mGps = "+45.50000-1.25000/";
        /**
         * SETCLOCK keeps the difference from the phone time, so the device clock runs on from the
         * time it was set to.
         */
        private long mClockOffset;
        private int mModemStep = -1;

        DemoDevice(int id) {
            mId = id;
            mName = id == 0 ? "Counter DEMO" : "Counter DEMO C1";
            mBase = id == 0 ? 900 : 3600;
            long now = System.currentTimeMillis();
            // Fourteen days ago, rounded down to a whole epoch day.
            mSetup = (now - 14 * 86400000L) / 86400000L * 86400000L;
            mHistories.add(mSetup);
            // A second history from a day ago; being last, it is reported as current.
            mHistories.add(now - 86400000L);
            String[] totem = {"DCAI=12450", "DCAO=11980", "DCMI=1450", "DCMO=1390", "DCJI=57", "DCJO=49", "DCCU=98765",
                    "DRJ=00:00", "DRA=01/01", "L0O=3", "L1O=3", "C0A=16", "C0F=0", "C0D=JI", "C1A=17", "C1F=0", "C1D=JO",
                    "C2A=18", "C2F=1", "C2D=AI", "C3A=19", "C3F=1", "C3D=AO", "C4A=20", "C4F=0", "C4D=MI"};
            for (String frame : totem)
                mTotem.put(frame.split("=")[0], frame.split("=")[1]);
        }

        @Override
        public ArrayList<String> ask(String request) throws IOException {
            ArrayList<String> r = new ArrayList<>();
            String[] w = request.split(" ", 2);
            long now = System.currentTimeMillis();
            Date clock = new Date(now + mClockOffset);
            // Practice count: four for device 0, two for device 1.
            int n = mId == 0 ? 4 : 2;
            if (mId == 2) {
                if (request.equals("INFO")) {
                    // Multi-part frames carry "\n\r" inside, as the protocol describes for totems.
                    r.add("Serial number: ETOT-0123456789\n\rHW: V1.0\n\rSW: V2.30");
                    String[] date = Totem.sBuildDateFormatTotem.format(clock).split(" ");
                    r.add("SD=" + date[0]);
                    r.add("SH=" + date[1]);
                    for (Map.Entry<String, String> frame : mTotem.entrySet())
                        r.add(frame.getKey() + "=" + frame.getValue());
                    r.add("V=12.60\n\rA=0.20\n\rP=2.52");
                } else if (request.contains("=") && !request.startsWith("S")) { // not SD=, SH= nor SHADOW=
                    // A command such as L0O=5 overwrites its frame, so the next INFO shows the new
                    // value.
                    mTotem.put(request.split("=")[0], request.split("=")[1]);
                }
                return r;
            }
            switch (w[0]) {
                case "INFO":
                    r.add("SERIAL=" + (mId == 0 ? "X012345DEMO" : "MCPG005DEMO"));
                    r.add("NAME=" + mName);
                    r.add("COMMENT=" + mComment);
                    r.add(mId == 0 ? "SOFT=2.7.06" : "SOFT=6.3");
                    r.add(mId == 0 ? "VSOFT=2706" : "VSOFT=63");
                    r.add("HARD=H2.1");
                    r.add("TYPECOM=" + (mId == 0 ? 2 : 1));
                    r.add("BASE=" + mBase);
                    r.add("BUILD=20190312");
                    r.add("SETUP=" + Counter.sBuildDateFormat.format(new Date(mSetup)));
                    r.add("GPS=" + mGps);
                    r.add(mId == 0 ? "QCC=250/36/12/33/5/40/2/0/0" : "QCC=025/36/12/33/5/40/2/0/0");
                    r.add("QTG=0/0/1/0/0/0/0/0/0");
                    r.add("CLOCK=" + Counter.sCurrentDateFormat.format(clock));
                    if (mId == 0) {
                        r.add("SENSOR=1;ZELT;L2;22;6;2;0;95;" + join(mParams[0]));
                        r.add("SENSOR=2;PYRO;P1;21;10;2;0;90;" + join(mParams[1]));
                        r.add("PRACTICE=1;1;C;I;" + mCounts[0]);
                        r.add("PRACTICE=2;1;C;O;" + mCounts[1]);
                        r.add("PRACTICE=3;2;P;I;" + mCounts[2]);
                        r.add("PRACTICE=4;2;P;O;" + mCounts[3]);
                    } else {
                        r.add("SENSOR=1;2;" + mSensitivityTempo[0][0] + ";" + mSensitivityTempo[0][1]);
                        r.add("PRACTICE=1;1;P;I;" + mCounts[0]);
                        r.add("PRACTICE=2;1;P;O;" + mCounts[1]);
                    }
                    // INFO ends with the HISTO lines.
                    r.addAll(ask("HISTO"));
                    break;
                case "HISTO":
                    for (int i = 0; i < mHistories.size(); i++)
                        r.add("HISTO=" + (i + 1) + ";" + History.sDateFormat.format(new Date(mHistories.get(i))) + ";"
                                + (mHistories.get(i) - mSetup) / 1000 / mBase + ";0;1;" + (i == mHistories.size() - 1 ? 1 : 0));
                    break;
                case "COUNTS":
                    for (int i = 0; i < n; i++)
                        r.add("COUNT=" + (i + 1) + ";" + (mCounts[i] += mRandom.nextInt(3)));
                    break;
                case "CLOCK":
                    r.add("CLOCK=" + Counter.sCurrentDateFormat.format(clock));
                    break;
                case "SETCLOCK":
                    try {
                        // A bad date fails the request the way an ERR reply does.
                        mClockOffset = Counter.sCurrentDateFormat.parse(w[1]).getTime() - now;
                    } catch (ParseException e) {
                        throw new IOException("ERR date");
                    }
                    break;
                case "NAME":
                    mName = w.length > 1 ? w[1] : "";
                    break;
                case "COMMENT":
                    mComment = w.length > 1 ? w[1] : "";
                    break;
                case "GPS":
                    mGps = w[1];
                    break;
                case "RESET":
                    Arrays.fill(mCounts, 0);
                    break;
                case "SETSENSOR":
                    String[] f = w[1].split(";");
                    if (mId == 0) {
                        String[] p = f[1].split(",");
                        for (int i = 0; i < 10; i++)
                            mParams[Integer.parseInt(f[0]) - 1][i] = Integer.parseInt(p[i]);
                    } else {
                        mSensitivityTempo[0] = new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2])};
                    }
                    break;
                case "NEWHISTO":
                    mHistories.add(clock.getTime());
                    break;
                case "DATA":
                    // One record per base time since the setup, counts made from the step and the channel.
                    String[] a = w[1].split(" ");
                    int channel = Integer.parseInt(a[0]);
                    long from = mSetup;
                    try {
                        if (a[1].length() == 14)
                            from = Math.max(mSetup, Counter.sStatementFileNameDateFormat.parse(a[1]).getTime());
                    } catch (ParseException e) {
                        throw new IOException("ERR date");
                    }
                    // first rounds up and last rounds down to whole base steps. For example, base
                    // 900 and a start 1,000,000 ms after setup give first = (1,000,000 + 899,999)
                    // / 900,000 = 2.
                    long first = (from - mSetup + mBase * 1000L - 1) / (mBase * 1000L);
                    long last = (now - mSetup) / (mBase * 1000L);
                    r.add("PTR=" + first + ";" + Math.max(first, last));
                    // Steps run from first to last minus one, each timed at setup plus step times
                    // the base. The count is (step×7 + channel×3) mod 11, so step 2 on channel 1
                    // gives 6.
                    for (long step = first; step < last; step++)
                        r.add("D=" + Counter.sStatementFileNameDateFormat.format(new Date(mSetup + step * mBase * 1000L))
                                + ";" + (step * 7 + channel * 3) % 11);
                    break;
                case "MODEM":
                    if (w[1].startsWith("START"))
                        mModemStep = 0;
                    else if (w[1].equals("STOP"))
                        mModemStep = -1;
                    else {
                        // Each poll returns three log lines from the current step, so the 18 lines
                        // take six polls before DONE. Before START the step is -1, which gives no
                        // line and DONE.
                        for (int i = 0; i < 3 && mModemStep >= 0 && mModemStep < MODEM_LOG.length; i++)
                            r.add("L=" + MODEM_LOG[mModemStep++]);
                        r.add(mModemStep >= 0 && mModemStep < MODEM_LOG.length ? "STATE=RUN" : "STATE=DONE");
                    }
                    break;
            }
            return r;
        }

        private static String join(int[] values) {
            String s = "";
            for (int v : values)
                s += (s.isEmpty() ? "" : ",") + v;
            return s;
        }

        @Override
        public void close() {
        }
    }
}
