package com.quameza.tutaxi.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stands up the tracking server on this machine: an HTTPS MockWebServer whose certificate names
 * the policy's tracking host. The JVM option -Djdk.net.hosts.file=example/hosts points that host
 * at 127.0.0.1, and the certificate is trusted through the JVM trust store, which must be set
 * before any OkHttpClient is built; so one certificate serves the whole JVM.
 */
public final class LocalTrackingServer {
   public static final String HOST = "rastreo.quameza.com";
   /** Held so that its level stays set: the fixes are printed by the caller, not logged. */
   private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
   private static HandshakeCertificates serverCertificates;

   private LocalTrackingServer() {
   }

   private static synchronized HandshakeCertificates certificates() throws Exception {
      if (serverCertificates == null) {
         HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName(HOST)
            .build();
         KeyStore trustStore = KeyStore.getInstance("PKCS12");
         trustStore.load(null, null);
         trustStore.setCertificateEntry("tutaxi-tracking", certificate.certificate());
         File trustFile = File.createTempFile("tutaxi-trust", ".p12");
         trustFile.deleteOnExit();
         try (OutputStream output = new FileOutputStream(trustFile)) {
            trustStore.store(output, "tutaxi".toCharArray());
         }
         System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
         System.setProperty("javax.net.ssl.trustStorePassword", "tutaxi");
         System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
         serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
      }
      return serverCertificates;
   }

   public static MockWebServer start() throws Exception {
      SERVER_LOG.setLevel(Level.WARNING);
      MockWebServer server = new MockWebServer();
      // Answers 200 to every fix unless a test queued another answer.
      QueueDispatcher dispatcher = new QueueDispatcher();
      dispatcher.setFailFast(new MockResponse());
      server.setDispatcher(dispatcher);
      server.useHttps(certificates().sslSocketFactory(), false);
      server.start();
      return server;
   }

   /** The URL a session sends its fixes to: the tracking host on the server's port. */
   public static String trackingUrl(MockWebServer server) {
      return "https://" + HOST + ":" + server.getPort() + "/ubicacion";
   }
}
