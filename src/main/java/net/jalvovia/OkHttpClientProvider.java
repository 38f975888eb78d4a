/*
 * Supplies OkHttp client builders derived from one shared base client, optionally with a TLS
 * socket factory that limits protocol versions. getInstance creates the provider on the first
 * call, and its base OkHttpClient is built once. Both createBuilder methods return
 * client.newBuilder(), so the resulting clients share its connection pool and dispatcher. The
 * three-argument createBuilder wraps an SSLContext built on the platform's default X509 trust
 * manager in TlsSocketFactory, which sets the enabled protocols on each SSLSocket it creates and
 * logs the negotiated version after each handshake. If that factory cannot be built, the builder
 * keeps OkHttp's default TLS setup.
 */
package net.jalvovia;

import app.core.util.AndroidUtils;
import app.util.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient.Builder;

class OkHttpClientProvider {

  /**
   * Delegates socket creation to an SSLContext's factory and runs configureSocket on each result,
   * so every socket OkHttp opens through it gets the chosen protocol list.
   */
  private final static class TlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory  delegate;
    private final String      host;
    /**
     * Default below SDK 17; the constructor replaces it on newer versions.
     */
    private String[]          enabledProtocols = new String[] { "TLSv1" };

    TlsSocketFactory(String iHost, TrustManager[] trustManagers, String[] allowedTLSVersions) throws Exception {
      host = iHost;

      SSLContext sslContext = null;

      try {
        sslContext = SSLContext.getInstance("TLS");
        // The trust managers decide which server certificates are accepted, and a fresh
        // SecureRandom seeds the context.
        sslContext.init(null, trustManagers, new SecureRandom());

      } catch (NoSuchAlgorithmException | KeyManagementException e) {
        Logger2.e("SMC.OkHttpUtil", "Cannot create SSLContext", e.getMessage());

      }

      // A getInstance or init failure leaves sslContext null and is logged above; this turns it
      // into one exception, which createBuilder catches before falling back to OkHttp's default
      // TLS.
      if (sslContext == null) {
        throw new Exception("Cannot create socketFactory");
      }

      delegate = sslContext.getSocketFactory();

      // the protocol list is only widened from SDK 17 on
      if (AndroidUtils.getAndroidSdkVersion() >= 17) {
        // For example, on SDK 21 a null or empty allowedTLSVersions gives TLSv1, TLSv1.1 and
        // TLSv1.2, while on SDK 16 the list stays TLSv1 whatever is passed.
        if (allowedTLSVersions != null && allowedTLSVersions.length > 0)
          enabledProtocols = allowedTLSVersions;
        else
          enabledProtocols = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
      }

    }

    @Override
    public Socket createSocket() throws IOException {
      // The unconnected-socket variant, for callers that connect later; it is configured the same
      // way.
      Socket socket = delegate.createSocket();
      configureSocket(socket);
      return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {

      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    private Socket configureSocket(Socket socket) {
      // Non-SSL sockets are returned unchanged.
      if (socket != null && socket instanceof SSLSocket) {

        SSLSocket sslSocket = (SSLSocket) socket;

        // setEnabledProtocols throws IllegalArgumentException for a protocol name the platform
        // does not support, so an allowedTLSVersions entry the device lacks makes socket creation
        // fail.
        sslSocket.setEnabledProtocols(enabledProtocols);

        // The listener only logs the negotiated protocol; IpassHttpClient passes a null host, so
        // its connections get the message without a host.
        sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {

          @Override
          public void handshakeCompleted(HandshakeCompletedEvent event) {

            if (event != null) {
              try {
                SSLSession session = event.getSession();
                if (session != null) {
                  if (host != null)
                    Logger2.i("SMC.OkHttpUtil", String.format("Tls protocol version used for url %s =  %s", host, session.getProtocol()));

                  else
                    Logger2.i("SMC.OkHttpUtil", String.format("Tls protocol version used = %s", session.getProtocol()));
                }
              } catch (Exception e) {

                // Exceptions while reading the session are logged so that they do not escape into
                // the handshake notification.
                Logger2.e("SMC.OkHttpUtil", "Exception occurred : " + e.getMessage());
              }
            }
          }

        });
      }

      return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      // Layers TLS over an already connected socket, as OkHttp does after connecting through its
      // plain socket factory; autoClose decides whether closing the TLS socket also closes the one
      // underneath.
      Socket createdSocket = delegate.createSocket(socket, host, port, autoClose);
      configureSocket(createdSocket);
      return createdSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {

      Socket createSocket = delegate.createSocket(host, port);
      configureSocket(createSocket);
      return createSocket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      Socket createdSocket = delegate.createSocket(host, port, localHost, localPort);
      configureSocket(createdSocket);
      return createdSocket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket createdSocket = delegate.createSocket(host, port);
      configureSocket(createdSocket);
      return createdSocket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      Socket createdSocket = delegate.createSocket(address, port, localAddress, localPort);
      configureSocket(createdSocket);
      return createdSocket;
    }
  }

  private static OkHttpClientProvider instance;

  /**
   * Creates the provider on the first call and returns that same instance afterwards.
   */
  public static OkHttpClientProvider getInstance() {
    if (instance == null) {
      instance = new OkHttpClientProvider();
    }
    return instance;
  }

  /**
   * Base client whose pool, dispatcher and defaults are shared by every builder handed out below.
   */
  private final OkHttpClient client;

  private OkHttpClientProvider() {

    client = new OkHttpClient.Builder().build();
  }

  /**
   * Used when secure is true: only the plain socket factory may change, and TLS stays at OkHttp's
   * default.
   */
  OkHttpClient.Builder createBuilder(SocketFactory factory) {
    Builder builder = client.newBuilder();
    if (factory != null) {
      builder.socketFactory(factory);
    }

    return builder;

  }

  /**
   * Throws a RuntimeException only when the default trust manager cannot be obtained; a failure
   * building TlsSocketFactory is logged, and the builder is returned without it.
   */
  OkHttpClient.Builder createBuilder(String iHost, SocketFactory factory, String[] allowedTLSVersions) {
    Builder builder = client.newBuilder();
    if (factory != null) {
      builder.socketFactory(factory);
    }

    try {

      X509TrustManager trustManager = defaultTrustManager();

      TlsSocketFactory sslSocketFactory = null;
      try {
        sslSocketFactory = new TlsSocketFactory(iHost, new TrustManager[] { trustManager }, allowedTLSVersions);
      } catch (Exception e) {
        Logger2.e("SMC.OkHttpUtil", "Cannot create TLSSocketFactory : ", e.getMessage());
      }

      // OkHttp receives the same trust manager the SSLContext was initialised with, alongside the
      // factory.
      if (sslSocketFactory != null) {
        // Create a ssl socket factory with the platform's default trust manager

        builder.sslSocketFactory(sslSocketFactory, trustManager);
      }

      return builder;

    } catch (Exception e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Initialises the platform's default TrustManagerFactory with a null KeyStore, so it uses the
   * system's default trusted certificates, and returns the first X509TrustManager it offers.
   */
  private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init((KeyStore) null);
    for (TrustManager manager : factory.getTrustManagers()) {
      if (manager instanceof X509TrustManager)
        return (X509TrustManager) manager;
    }
    throw new IllegalStateException("No default X509TrustManager available");
  }

}
