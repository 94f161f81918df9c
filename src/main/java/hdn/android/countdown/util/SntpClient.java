/*
 * Sends one NTP client request over UDP, then reads the server's receive and transmit timestamps
 * from the reply. It computes the clock offset against a local time measured on the monotonic
 * elapsedRealtime clock. The result is stored as a pair: server time, and the tick count of the
 * moment it applies to. A later time is therefore ntpTime plus the ticks elapsed since
 * ntpTimeReference. Timestamps are converted between Java milliseconds since 1970 and NTP 32.32
 * fixed-point seconds since 1900.
 */
package hdn.android.countdown.util;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time (RFC 4330, client mode, UDP port 123).
 */
public class SntpClient {
    static final String TAG = SntpClient.class.getName();

    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long ntpTime;
    private long ntpTimeReference;

    /**
     * On success getNtpTime holds the server time at the moment of the reply, and
     * getNtpTimeReference the elapsedRealtime of that moment.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The timeout is in milliseconds. A reply that does not arrive in time makes receive
            // throw, which is caught below and returns false.
            socket.setSoTimeout(timeout);
            byte[] buffer = new byte[PACKET_SIZE];
            buffer[0] = 0x1B; // version 3, client mode
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // Written as the transmit timestamp at byte 40; the server echoes it back as the
            // originate timestamp at byte 24.
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
            // The reply is read into the same buffer, overwriting the request.
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // Built from the request's wall time plus the elapsed ticks, so a wall-clock change
            // during the round trip cannot skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // Offset is ((T2-T1)+(T3-T4))/2. For example, T1=1000, T2=1600, T3=1610 and T4=1020
            // give (600+590)/2 = 595 ms.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            // On any failure both fields keep their previous values, which are zero before the
            // first success.
            Log.w(TAG, "request time failed: " + e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        // Each byte is masked with 0xFFL so negative bytes do not sign-extend, and the 32-bit
        // value stays non-negative in a long.
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        // The fraction is scaled from 2^32 units to milliseconds; for example, 0x80000000 gives
        // 500. fraction*1000 stays below 2^42, so it cannot overflow.
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        // Big-endian: each pass stores the lowest remaining byte, filling from offset+3 down to
        // offset. The fraction goes into the four bytes after the seconds.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
