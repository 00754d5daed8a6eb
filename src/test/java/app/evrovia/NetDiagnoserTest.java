package app.evrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import httpprobe.HttpProbeResult;

/** The network diagnosis against an HTTPS server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetDiagnoserTest {
    private HttpsServer server;
    private SSLSocketFactory platformFactory;
    private final List<String> events = new ArrayList<>();
    private final List<DiagResult> succeeded = new ArrayList<>();
    private final DiagListener listener = new DiagListener() {
        public void onStart(DiagType type) {
            events.add("start " + type);
        }

        public void onSuccess(DiagResult result) {
            events.add("ok " + result.getType());
            succeeded.add(result);
        }

        public void onFail(DiagResult result) {
            events.add("fail " + result.getType() + ": " + result.getException().getMessage());
        }

        public void onFinish(List<DiagResult> results) {
            events.add("finish " + results.size());
        }
    };

    @Before
    public void startHttps() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(0L), new Date(4102444800000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[]{cert});
        store.setCertificateEntry("trusted", cert);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("X-Probe", "loopback");
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopHttps() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
        server.stop(0);
    }

    private Context network(int... transports) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(caps).addTransportType(t);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return ctx;
    }

    @Test
    public void probesRunInTheGivenOrderAndReachTheLoopbackHost() {
        DiagRequest request = new DiagRequest();
        request.host = "127.0.0.1:" + server.getAddress().getPort();
        NetDiagnoser.diagnose(network(NetworkCapabilities.TRANSPORT_WIFI), request,
                new ArrayList<>(Arrays.asList(DiagType.PING, DiagType.HTTP)), listener);

        assertEquals(Arrays.asList("start PING", "fail PING: request ip is null", "start HTTP", "ok HTTP", "finish 2"), events);
        HttpProbeResult http = (HttpProbeResult) succeeded.get(0).getResult();
        assertEquals(204, http.responseCode);
        assertEquals("https://" + request.host, http.url);
        String probe = null;
        for (Map.Entry<String, List<String>> header : http.headers.entrySet()) {
            if ("x-probe".equalsIgnoreCase(header.getKey())) probe = header.getValue().get(0);
        }
        assertEquals("loopback", probe);
    }

    @Test
    public void withoutANetworkEveryProbeFailsAndThePresetIpStays() {
        DiagRequest request = new DiagRequest();
        request.host = "127.0.0.1:" + server.getAddress().getPort();
        request.ip = "127.0.0.1";
        NetDiagnoser.diagnose(network(), request, new ArrayList<>(Arrays.asList(DiagType.DNS, DiagType.HTTP)), listener);

        assertEquals(Arrays.asList("start DNS", "fail DNS: Network is not available",
                "start HTTP", "fail HTTP: Network is not available", "finish 2"), events);
        assertEquals("127.0.0.1", request.ip);
    }

    @Test
    public void pingAndTracerouteFailWhenTheirCommandCannotRun() {
        DiagRequest request = new DiagRequest();
        // No process can be started with a NUL in its arguments, whichever ping the machine has.
        request.ip = "127.0.0.1\u0000";
        NetDiagnoser.diagnose(network(NetworkCapabilities.TRANSPORT_WIFI), request,
                new ArrayList<>(Arrays.asList(DiagType.PING, DiagType.TRACEROUTE)), listener);

        assertEquals(Arrays.asList("start PING", "fail PING: invalid null character in command",
                "start TRACEROUTE", "fail TRACEROUTE: invalid null character in command", "finish 2"), events);
    }
}
