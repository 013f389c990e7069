/*
 * Tests OcspDateTrustManager against a throwaway PKI that the openssl command line builds in a
 * temporary directory: a two-day CA, two leaves it signs, one of which is then revoked, and a leaf
 * whose validity ended long ago. A loopback HTTP server answers OCSP by running "openssl ocsp"
 * against the same index. tm() wraps a PKIX trust manager that trusts one anchor, sets the
 * responder URL and turns on date checking. The tests then check that OCSP or the date check
 * refuses a chain and that a chain the PKIX check refuses never reaches the responder.
 */
package zenvizo.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class OcspDateTrustManagerTest {

	@TempDir
	static Path dir;
	static HttpServer front;
	static String url;
	/**
	 * Counts the requests the front has handled, so a test can compare it before and after to show
	 * that no OCSP call was made.
	 */
	static volatile int requests;
	static X509Certificate ca, good, revoked, old;

	/**
	 * Arguments are split on single spaces, so no argument may contain one. Output goes to
	 * openssl.log, and a run that passes 60 seconds is killed before the exit code must be 0.
	 */
	static void openssl(String args) throws Exception {
		Process p = new ProcessBuilder(("openssl " + args).split(" ")).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("openssl.log").toFile())).start();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor();
		assertEquals(0, p.exitValue(), args);
	}

	static X509Certificate cert(String name, String dates) throws Exception {
		openssl("req -newkey rsa:2048 -nodes -keyout " + name + ".key -out " + name + ".csr -subj /CN=" + name);
		// dates is appended to the command as is, so it must be empty or begin with a space.
		openssl("ca -batch -config ca.cnf -in " + name + ".csr -out " + name + ".pem" + dates);
		return read(name);
	}

	static X509Certificate read(String name) throws Exception {
		try (InputStream in = Files.newInputStream(dir.resolve(name + ".pem"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	@BeforeAll
	static void pki() throws Exception {
		// The policy needs only a commonName, and without dates the default validity is two days.
		// The empty index and the serial "01" are what the "ca" command needs before it signs the
		// first leaf.
		Files.writeString(dir.resolve("ca.cnf"), "[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\nnew_certs_dir=.\n"
				+ "serial=serial\ncertificate=ca.pem\nprivate_key=ca.key\ndefault_md=sha256\ndefault_days=2\n"
				+ "policy=p\n[p]\ncommonName=supplied\n");
		Files.writeString(dir.resolve("index.txt"), "");
		Files.writeString(dir.resolve("serial"), "01\n");
		openssl("req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj /CN=TestCA -days 2");
		good = cert("good", "");
		revoked = cert("revoked", "");
		// The fixed start and end dates are both in the past, so this leaf is already expired.
		old = cert("old", " -startdate 200101000000Z -enddate 200102000000Z");
		ca = read("ca");
		// Revoking marks revoked.pem in index.txt, which every later "openssl ocsp" run reads.
		openssl("ca -config ca.cnf -revoke revoked.pem");
		// OpenSSL 3.0's "ocsp -port" listens on every interface: a loopback HTTP front hands each
		// request to "openssl ocsp" over the same index instead
		front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		front.createContext("/", x -> {
			// A non-empty path carries a GET request as URL-encoded Base64 DER, while an empty
			// path means the DER request is in the POST body.
			String get = x.getRequestURI().getRawPath().substring(1);
			Files.write(dir.resolve("req.der"), get.isEmpty() ? x.getRequestBody().readAllBytes()
					: Base64.getDecoder().decode(URLDecoder.decode(get, "UTF-8")));
			try {
				requests++;
				openssl("ocsp -index index.txt -CA ca.pem -rsigner ca.pem -rkey ca.key -reqin req.der -respout resp.der");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			byte[] resp = Files.readAllBytes(dir.resolve("resp.der"));
			x.sendResponseHeaders(200, resp.length);
			x.getResponseBody().write(resp);
			x.close();
		});
		front.start();
		// Port 0 lets the system pick a free port, which is read back here for the responder URL.
		url = "http://127.0.0.1:" + front.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		front.stop(0);
	}

	static OcspDateTrustManager tm(X509Certificate anchor, String ocspUrl) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setCertificateEntry("anchor", anchor);
		TrustManagerFactory f = TrustManagerFactory.getInstance("PKIX");
		f.init(ks);
		OcspDateTrustManager tm = new OcspDateTrustManager();
		tm.setPrimaryTrustManager((X509TrustManager) f.getTrustManagers()[0]);
		tm.setOcspUrl(ocspUrl);
		tm.setCheckCertDate(true);
		return tm;
	}

	@Test
	void responderAcceptsGoodAndRefusesRevoked() throws Exception {
		OcspDateTrustManager tm = tm(ca, url);
		tm.checkServerTrusted(new X509Certificate[] {good, ca}, "RSA");
		CertificateException e = assertThrows(CertificateException.class,
				() -> tm.checkClientTrusted(new X509Certificate[] {revoked, ca}, "RSA"));
		// The cause holds the responder's verdict, while the thrown exception wraps it.
		assertEquals("certificate is revoked", e.getCause().getMessage());
	}

	@Test
	void chainsRefusedBeforeOcsp() throws Exception {
		int before = requests;
		// the primary trust manager only trusts the good leaf
		OcspDateTrustManager tm = tm(good, url);
		assertThrows(CertificateException.class, () -> tm.checkServerTrusted(new X509Certificate[] {revoked, ca}, "RSA"));
		CertificateException e = assertThrows(CertificateException.class,
				() -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
		assertTrue(e.getMessage().endsWith("no chain certificate found"));
		// An unchanged count shows that both chains were refused before any OCSP request was sent.
		assertEquals(before, requests);
	}

	@Test
	void expiredCertificateWithDateCheck() throws Exception {
		// the expired leaf is its own trust anchor, so only the date check can refuse it
		OcspDateTrustManager tm = tm(old, "");
		X509Certificate[] chain = {old, ca};
		CertificateException e = assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain, "RSA"));
		assertTrue(e.getMessage().startsWith("certificate is expired"), e.getMessage());
		// With date checking off, the same chain now passes, which shows that the date check alone
		// refused it.
		tm.setCheckCertDate(false);
		tm.checkServerTrusted(chain, "RSA");
	}
}
