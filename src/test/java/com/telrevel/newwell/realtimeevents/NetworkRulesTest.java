/*
 * Calls NetworkManager and DataManager directly against Host.server(), with credentials set
 * through NetworkManager instead of a login screen. The tests map server answers to the
 * exceptions, nulls and booleans that callers see, and check that DataManager parses each kind of
 * reply. They also check that SecureHttpClient accepts only a server whose certificate its trust
 * store holds.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telrevel.newwell.droid.shared.dao.Competitor;
import com.telrevel.newwell.droid.shared.dao.CustomMap;
import com.telrevel.newwell.droid.shared.exceptions.SubscriptionExpiredException;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.droid.shared.network.SecureHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.auth.InvalidCredentialsException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NetworkManager's status handling, DataManager's parsing and error paths, SecureHttpClient's trust. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
		// SecureHttpClient is built from this context, so it is set before any request.
		NetworkManager.setApplicationContext(RuntimeEnvironment.getApplication());
	}

	private static void as(String user, String password) {
		NetworkManager.setUsername(user);
		NetworkManager.setPassword(password);
	}

	@Test
	public void statusCodesBecomeExceptionsNullOrFalse() throws Exception {
		// A wrong password makes getUser throw InvalidCredentialsException, while getGroups under
		// the same credentials gives null.
		as("anna", "wrong");
		try {
			DataManager.getUser();
			fail();
		} catch (InvalidCredentialsException e) {
		}
		assertNull(DataManager.getGroups());
		// Liisa's credentials make getUser throw SubscriptionExpiredException, the case LoginTest
		// sees as a failed login.
		as("liisa", "liisa123");
		try {
			DataManager.getUser();
			fail();
		} catch (SubscriptionExpiredException e) {
		}
		as("anna", "anna123");
		assertEquals("Anna", DataManager.getUser().getFirstName());
		// A login post to an unknown path gives an empty string, and the get for group 2's users
		// gives null.
		assertEquals("", NetworkManager.sendJsonHttpPostLogin("/nothing", ""));
		assertNull(NetworkManager.sendHttpGet("/groups/2/users", null));
		// The first delete removes the member and returns true; repeating it returns false.
		assertTrue(NetworkManager.sendHttpDelete("/groups/3/users/2"));
		assertFalse(NetworkManager.sendHttpDelete("/groups/3/users/2"));
	}

	@Test
	public void dataManagerParsesRepliesAndGivesNullWithoutData() {
		as("anna", "anna123");
		// The server time must lie within one minute of the local clock.
		assertTrue(Math.abs(DataManager.getServerTime() - System.currentTimeMillis()) < 60000);
		List<Competitor> competitors = DataManager.getCompetitors(1);
		assertEquals(3, competitors.size());
		assertEquals(642643200000L, competitors.get(0).getBirthDate().getTime());
		// The latitude stays in the packed form the phones send, 6010300, and is not unpacked.
		assertEquals(Double.valueOf(6010300), competitors.get(1).getLatitude());
		assertEquals(Double.valueOf(151), DataManager.getRefreshData(1).get(1).getBpmValue());
		CustomMap map = DataManager.getCustomMaps(1).get(0);
		assertEquals("24.92|60.18|0|0|24.96|60.16|256|256", map.getCalibrationString());
		assertEquals(1716163200000L, map.getTimeCreated().getTime());
		assertEquals(Integer.valueOf(1310), DataManager.getWeeklyScores(1).get(1).getScore());
		assertEquals("Trail Crew", DataManager.getInvitations().get(0).getGroupName());

		// Group 2, a null group id and week 0 all give null instead of a list.
		assertNull(DataManager.getCompetitors(2));
		assertNull(DataManager.getRefreshData(2));
		assertNull(DataManager.getCustomMaps(2));
		assertNull(DataManager.getCompetitors(null));
		assertNull(DataManager.getWeeklyScores(0));
	}

	@Test
	public void secureClientRefusesServerOutsideTrustStore() throws Exception {
		File store = new File(Files.createTempDirectory("other").toFile(), "other.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "other", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
			"-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "secret".toCharArray());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		// Port 0 binds a free port; the server answers 200 to any path, so only the TLS handshake
		// can fail.
		HttpsServer other = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.setHttpsConfigurator(new HttpsConfigurator(ssl));
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		other.start();
		try {
			// The same kind of client reaches Host.server() with status 200, so the refusal below
			// comes from the certificate and not from how the client is set up.
			assertEquals(200, new SecureHttpClient(RuntimeEnvironment.getApplication(), new BasicHttpParams())
				.execute(new HttpGet(Host.server().apiUrl() + "/time")).getStatusLine().getStatusCode());
			new SecureHttpClient(RuntimeEnvironment.getApplication(), new BasicHttpParams())
				.execute(new HttpGet("https://127.0.0.1:" + other.getAddress().getPort() + "/time"));
			// fail() runs only if the request to the other server succeeds; the expected
			// SSLException skips it, and the server is stopped either way.
			fail();
		} catch (SSLException e) {
		} finally {
			other.stop(0);
		}
	}
}
