/*
 * Reports whether a host accepts a TCP connection on any port listed in CacheConf.SOCKETS, and
 * caches one Boolean per address string for the life of the instance. checkSocket(address)
 * consults the cache first; otherwise it tries the ports in order through checkBlacklist and
 * stores the outcome. The Consumer overload runs the same lookup on an async task and delivers the
 * result through PlatformUtils.callback.
 */
package mc.chronantivpn.hu.fetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.CustomMap;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class SocketFetcher {

    // --- VARIABLE ---
    private final CustomMap<String, Boolean> cacheSocket = new CustomMap<>();


    // --------------- GET ASYNC SOCKET ----------------

    public boolean checkSocket(String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        // Check arguments
        if (address == null || consumer == null) {
            // A null address or consumer returns false and schedules nothing.
            return false;
        }
        // Run task asynchronously
        return PlatformUtils.runTaskAsynchronously(() -> {
            // Sync callback
            PlatformUtils.callback(consumer, checkSocket(address), checkSynchronously);
        });
    }

    // --- GET SOCKET ADDRESS ---
    public boolean checkSocket(String address) {
        // Get address
        Boolean checkSocket = cacheSocket.get(address);
        // A cached result, whether true or false, is reused without opening any socket.
        if (checkSocket != null) return checkSocket;
        // Check the socket
        checkSocket = checkBlacklist(address);
        // --- SAVE ADDRESS ---
        return cacheSocket.store(address, checkSocket);
    }

    // --- GET CHECK RESULT ---
    private boolean checkBlacklist(String address) {
        // Check ports
        for (int number : CacheConf.SOCKETS) {
            // The loop stops at the first port that accepts; with ports 1080 and 8080, a connect
            // on 1080 means 8080 is never tried, and if no port answers, each attempt can wait up
            // to the full timeout.
            if (checkSocket(address, number)) return true;
        }
        return false;
    }

    // --- CHECK SOCKET ---
    public boolean checkSocket(String address, int number) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, number), getMilliseconds(CacheConf.SET_SOCKET_TIMEOUT));
            return true;
        } catch (IOException ex) {
            // Any IOException, whether a refusal, an unreachable host or a timeout, counts as a
            // closed port.
            return false;
        }
    }

    // --- MILLISECONDS ---
    private int getMilliseconds(int seconds) {
        return seconds * 1000;
    }
}
