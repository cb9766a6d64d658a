package com.belroria.android.g.map;

import android.net.SSLCertificateSocketFactory;

import com.belroria.android.g.ShadowSSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's TLS sockets (ShadowSSLCertificateSocketFactory) with the phone's network switched off
 * and on by a test: while it is off, no connection can be made, as on a phone without a network.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowNetworkSwitch extends ShadowSSLCertificateSocketFactory {

    private static volatile boolean off;

    static void setOff(boolean networkOff) {
        off = networkOff;
    }

    @Resetter
    public static void reset() {
        off = false;
    }

    private static void check() throws IOException {
        if (off) {
            throw new NoRouteToHostException("Network is unreachable");
        }
    }

    @Override
    @Implementation
    protected Socket createSocket() throws IOException {
        check();
        return super.createSocket();
    }

    @Override
    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        check();
        return super.createSocket(socket, host, port, autoClose);
    }

    @Override
    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        check();
        return super.createSocket(host, port);
    }

    @Override
    @Implementation
    protected Socket createSocket(InetAddress address, int port) throws IOException {
        check();
        return super.createSocket(address, port);
    }
}
