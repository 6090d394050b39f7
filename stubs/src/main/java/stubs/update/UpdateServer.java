/*
 * Stand-in for the servers of the app's update check: the app's web server, which holds the version
 * file (web/version.xml, tab/version.xml) under the baseUrl setting, and the app store's update check
 * (stub/stubUpdateCheck.as), which answers from the store's list in the same folder:
 * store/APPID.properties, with the versionCode and versionName that the store has. It listens on
 * 127.0.0.1 at a free port over TLS, with a certificate made at its start; trustOnDevice() adds that
 * certificate to the trust of the device's HTTPS connections, as a device trusts the store's CA.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class UpdateServer {
    private static final char[] KEY_PASSWORD = "update".toCharArray();
    private static final String[] RESULT_MESSAGES = {"no such application", "no newer version", "update available"};

    private final File folder;
    private final X509Certificate certificate;
    private final HttpsServer server;

    public UpdateServer(File folder) throws Exception {
        this.folder = folder.getCanonicalFile();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        certificate = selfSigned(pair);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), KEY_PASSWORD, new Certificate[] {certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, the form of the store check's host setting. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The app's web server, the form of the baseUrl setting. */
    public String getUrl() {
        return "https://" + getHost();
    }

    public void stop() {
        server.stop(0);
    }

    /** The device's HTTPS connections trust this server's certificate beside the JDK's CAs. */
    public void trustOnDevice() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"))) {
            trusted.load(in, null);
        }
        trusted.setCertificateEntry("update-server", certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** A certificate for 127.0.0.1, signed with its own key, valid for a day. */
    private static X509Certificate selfSigned(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=127.0.0.1");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 60_000)));
        tbs.setEndDate(new Time(new Date(now + 86_400_000)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded())));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(pair.getPrivate());
        signature.update(certificate.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[] {certificate, algorithm, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/stub/stubUpdateCheck.as".equals(path)) {
            reply(exchange, 200, storeCheck(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if (file.isFile() && file.toPath().startsWith(folder.toPath())) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    /** The store's answer: 2 when it has a newer version than the device's, 1 when not, 0 when it has no such app. */
    private String storeCheck(Map<String, String> query) throws IOException {
        String appId = query.getOrDefault("appId", "");
        File entry = new File(folder, "store/" + appId + ".properties");
        Properties app = new Properties();
        int resultCode = 0;
        if (appId.matches("[\\w.]+") && entry.isFile()) {
            try (InputStream in = new FileInputStream(entry)) {
                app.load(in);
            }
            int deviceVersion = Integer.parseInt(query.getOrDefault("versionCode", "-1"));
            resultCode = Integer.parseInt(app.getProperty("versionCode")) > deviceVersion ? 2 : 1;
        } else {
            appId = "";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><appId>" + appId + "</appId><resultCode>" + resultCode
                + "</resultCode><resultMsg>" + RESULT_MESSAGES[resultCode] + "</resultMsg><versionCode>" + app.getProperty("versionCode", "")
                + "</versionCode><versionName>" + app.getProperty("versionName", "") + "</versionName></result>";
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
