package com.belroria.android.g;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's TLS: under Robolectric the platform's socket factory casts the JVM's sockets to a
 * Conscrypt class they are not, so its sockets come from the JVM's default factory, as the phone's
 * would from the platform. HttpRunner's hostname check still runs on them.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    /**
     * Each call fetches the JVM's default factory, which uses the JVM's own trust store.
     */
    private static SSLSocketFactory jvm() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Implementation
    protected Socket createSocket() throws IOException {
        // This socket is unconnected and is connected by the caller.
        return jvm().createSocket();
    }

    @Implementation
    protected Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // This layers TLS over an already open socket. With autoClose, closing the TLS socket also
        // closes the socket under it.
        return jvm().createSocket(socket, host, port, autoClose);
    }

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        return jvm().createSocket(host, port);
    }

    @Implementation
    protected Socket createSocket(InetAddress address, int port) throws IOException {
        return jvm().createSocket(address, port);
    }
}
