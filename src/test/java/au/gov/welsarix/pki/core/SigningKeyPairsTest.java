/*
 * Checks which signing key pair the client chooses when one store holds three for the same email.
 * resolveForSigning must return the later-starting of the two current certificates, signing with
 * the expired one must fail as untrusted, and the TrustManager overload, which picks a default
 * pair, must refuse when there are three to choose from.
 */
package au.gov.welsarix.pki.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import au.gov.welsarix.pki.TestPKI;
import au.gov.welsarix.pki.exceptions.PKIException;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Signing from a store of three signing key pairs: a newer and an older current one, and an expired one. */
public class SigningKeyPairsTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String EMAIL = "alice@example.com";
	static final byte[] DATA = "a message to sign".getBytes();

	@Test
	public void picksTheNewestTrustedKeyPairAndRefusesTheExpiredOneAndDefaultSigning() throws Exception {
		TestPKI pki = new TestPKI("Test");
		KeyPair current = TestPKI.keyPair(2048);
		KeyPair older = TestPKI.keyPair(2048);
		KeyPair expired = TestPKI.keyPair(2048);
		X509Certificate currentCert = pki.leaf(current.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.MCA);
		// Starts 5 days back against 1 day for currentCert, with the same end, so currentCert is
		// the one expected from resolveForSigning.
		X509Certificate olderCert = pki.leaf(older.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.MCA, -5, 365, TestPKI.SIGNING_ALGORITHM);
		// Valid from 3 days ago to 1 day ago, so it has already expired.
		X509Certificate expiredCert = pki.leaf(expired.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.MCA, -3, -1, TestPKI.SIGNING_ALGORITHM);
		String path = TestPKI.save(pki.add(pki.add(pki.add(pki.store(), current.getPrivate(), currentCert), older.getPrivate(), olderCert), expired.getPrivate(), expiredCert), folder.newFile("alice.jks"));
		PKIClient client = PKIClient.getInstance(path, TestPKI.PASSWORD);

		assertEquals(currentCert, client.resolveForSigning(null));
		try {
			client.sign(DATA, expiredCert);
			fail("signed with an untrusted certificate");
		} catch (PKIException expected) {
			// The PKIException wraps the trust failure, and its cause carries this exact message.
			assertEquals("Certificate Not Trusted", expected.getCause().getMessage());
		}
		try {
			client.sign(DATA, TrustManager.getInstance(client.getKeyManager()));
			fail("signed with one of three default key pairs");
		} catch (PKIException expected) {
		}
	}
}
