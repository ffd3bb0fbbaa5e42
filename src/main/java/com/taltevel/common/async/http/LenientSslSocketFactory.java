/*
 * Apache HttpClient socket factory whose sockets come from its own TLS context, built with the
 * default key managers and trust managers. Layered sockets are checked against the host name. The
 * static helpers build an empty key store and fall back to the library's default factory on any
 * error.
 */
package com.taltevel.common.async.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class LenientSslSocketFactory extends SSLSocketFactory {
    /**
     * The field initialiser runs before the constructor body, so a missing TLS algorithm surfaces
     * as the constructor's NoSuchAlgorithmException.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public LenientSslSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Null arguments select the default key managers, trust managers and SecureRandom.
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // A host name mismatch throws here, so no socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    public static KeyStore createKeyStore() {
    	KeyStore identityStore = null;
    	try {
            identityStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store. If load throws, the unloaded instance is
            // still returned, and if getInstance throws, null is returned.
            identityStore.load(null, null);
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
        return identityStore;
    }

    public static SSLSocketFactory createDefaultFactory() {
    	SSLSocketFactory factory = null;
    	try {
	        factory = new LenientSslSocketFactory(createKeyStore());
	        factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    	} catch (Throwable e) {
    		e.printStackTrace();
    		factory = SSLSocketFactory.getSocketFactory();
    	}
		return factory;
    }
}
