/*
 * Stand-in for the traffic counters and display totems (written for this project, used by the tests
 * and the start example): puts simulated devices in Bluetooth range of the app under Robolectric.
 * Its shadows answer the adapter's discovery with the devices in range and give each device's RFCOMM
 * socket streams that carry the requests to the simulated device and its replies back.
 */
package com.sydatec.eco_link2.devices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class RadioRange {
    public static final String COMBO2 = "X2G20110042";
    public static final String COMBO1 = "T1519040021";
    public static final String TOTEM = "ETOT-2103001";
    /** Found, but handed to the companion app. */
    public static final String EVO = "DGP00012345";
    /** Found, but no counter: the device list leaves it out. */
    public static final String HEADSET = "Headset-42";

    private static final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private static final Map<String, SimDevice> sims = new LinkedHashMap<>();
    /** The adapter refuses to start a discovery, as newer Androids do with location off. */
    public static boolean discoveryRefused;

    /** Fresh devices in range and Bluetooth switched on. */
    public static void install() {
        devices.clear();
        sims.clear();
        discoveryRefused = false;
        add(new SimCounter(COMBO2, true));
        add(new SimCounter(COMBO1, false));
        add(new SimTotem(TOTEM));
        add(new Other(EVO));
        add(new Other(HEADSET));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void add(SimDevice sim) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", devices.size()));
        shadowOf(d).setName(sim.serial);
        devices.put(sim.serial, d);
        sims.put(sim.serial, sim);
    }

    public static BluetoothDevice device(String serial) {
        return devices.get(serial);
    }

    public static SimCounter counter(String serial) {
        return (SimCounter) sims.get(serial);
    }

    public static SimTotem totem() {
        return (SimTotem) sims.get(TOTEM);
    }

    /** A device of another kind: it understands no counter request. */
    static class Other extends SimDevice {
        Other(String serial) {
            super(serial);
        }

        @Override
        protected String answer(String word, String arg, StringBuilder out) {
            return "unknown";
        }
    }

    /** Discovery, unless refused, reports each device in range, then its end. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            if (discoveryRefused) return false;
            super.startDiscovery();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, BluetoothDevice> e : devices.entrySet())
                        if (sims.get(e.getKey()).inRange)
                            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                    .putExtra(BluetoothDevice.EXTRA_DEVICE, e.getValue()));
                    cancelDiscovery();
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                }
            });
            return true;
        }
    }

    /** Each socket reaches the simulated device with the same name. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
            ((Socket) Shadow.extract(s)).sim = sims.get(getName());
            return s;
        }
    }

    /** The link: each request line written is answered by the device into the input side. */
    @Implements(BluetoothSocket.class)
    public static class Socket {
        SimDevice sim;
        private boolean connected, closed;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private byte[] in = new byte[0];
        private int pos;

        @Implementation
        protected void connect() throws IOException {
            if (closed || sim == null || !sim.inRange)
                throw new IOException("read failed, socket might closed or timeout");
            connected = true;
        }

        @Implementation
        protected boolean isConnected() {
            return connected && !closed;
        }

        @Implementation
        protected synchronized void close() {
            closed = true;
            notifyAll();
        }

        private synchronized void deliver(String reply) {
            byte[] r = reply.getBytes(StandardCharsets.UTF_8);
            byte[] n = new byte[in.length - pos + r.length];
            System.arraycopy(in, pos, n, 0, in.length - pos);
            System.arraycopy(r, 0, n, in.length - pos, r.length);
            in = n;
            pos = 0;
            notifyAll();
        }

        @Implementation
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    synchronized (Socket.this) {
                        while (pos >= in.length && !closed) {
                            try {
                                Socket.this.wait();
                            } catch (InterruptedException e) {
                                throw new IOException(e);
                            }
                        }
                        if (pos >= in.length) return -1;
                        int n = Math.min(len, in.length - pos);
                        System.arraycopy(in, pos, b, off, n);
                        pos += n;
                        return n;
                    }
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    if (!isConnected() || !sim.inRange) throw new IOException("Broken pipe");
                    if (b != '\n') {
                        if (b != '\r') line.write(b);
                        return;
                    }
                    String req = new String(line.toByteArray(), StandardCharsets.UTF_8);
                    line.reset();
                    deliver(sim.request(req));
                }
            };
        }
    }
}
