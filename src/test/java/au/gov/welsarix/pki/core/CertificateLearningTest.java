/*
 * Checks how verify learns certificates from a signed message: certificates of the trusted chain
 * that the message carries are written into the client's .jks file and used for later lookups,
 * while those of another chain are dropped. A renewed certificate for a stored signing key must
 * replace the old one in that key's entry and become the certificate chosen for signing. When the
 * file can no longer be written, the client must not keep in memory a certificate it failed to
 * store.
 */
package au.gov.welsarix.pki.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.welsarix.pki.TestPKI;
import au.gov.welsarix.pki.exceptions.PKIException;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** verify stores the trusted certificates a message carries into the .jks file. */
public class CertificateLearningTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String EMAIL = "alice@example.com";
	static final byte[] DATA = "a message that carries certificates".getBytes();

	@Test
	public void learnsTrustedCertificatesFromAVerifiedMessageAndSignsWithTheRenewedOneOnly() throws Exception {
		TestPKI pki = new TestPKI("Test");
		TestPKI other = new TestPKI("Other");
		KeyPair signKeys = TestPKI.keyPair(2048);
		KeyPair encKeys = TestPKI.keyPair(2048);
		// Starts 20 days back, while the renewed certificate made later for the same key starts 1
		// day back with the same end, so the renewed one is expected at resolveForSigning.
		X509Certificate signCert = pki.leaf(signKeys.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.ORGANISATION, -20, 365, TestPKI.SIGNING_ALGORITHM);
		X509Certificate encCert = pki.leaf(encKeys.getPublic(), EMAIL, KeyUsage.keyEncipherment, TestPKI.ORGANISATION);
		String path = TestPKI.save(pki.add(pki.add(pki.store(), signKeys.getPrivate(), signCert), encKeys.getPrivate(), encCert), folder.newFile("alice.jks"));
		PKIClient client = PKIClient.getInstance(path, TestPKI.PASSWORD);

		X509Certificate renewed = pki.leaf(signKeys.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.ORGANISATION);
		X509Certificate bobCert = pki.leaf(TestPKI.keyPair(2048).getPublic(), "bob@example.com", KeyUsage.keyEncipherment, TestPKI.MCA);
		// A second issuing CA signed by the stored root but absent from the file; the assertions
		// expect verify to store it.
		X509Certificate newCA = pki.issuingCA(TestPKI.keyPair(2048).getPublic(), "CN=Test CA 2,OU=PKI,O=Test,C=AU");
		X509Certificate eveCert = other.leaf(TestPKI.keyPair(2048).getPublic(), "eve@example.com", KeyUsage.keyEncipherment, TestPKI.MCA);
		// Signed with the stored signing key under its renewed certificate; the message carries
		// Bob's leaf and the new CA from the Test chain, plus a leaf and the issuing CA of the
		// Other chain, whose root the file lacks.
		client.verify(TestPKI.signed(DATA, signKeys.getPrivate(), renewed, TestPKI.SIGNING_ALGORITHM, bobCert, newCA, eveCert, other.ca));

		KeyStore file = TestPKI.load(path);
		assertNotNull(file.getCertificateAlias(bobCert));
		assertNotNull(file.getCertificateAlias(newCA));
		// The renewed certificate must sit in a key entry rather than a bare certificate entry,
		// and the next line checks that signCert has left the file.
		assertTrue(file.isKeyEntry(file.getCertificateAlias(renewed)));
		assertNull(file.getCertificateAlias(signCert));
		assertNull(file.getCertificateAlias(eveCert));
		assertNull(file.getCertificateAlias(other.ca));
		assertEquals(bobCert, client.resolveForEncryption("bob@example.com"));
		X509Certificate signer = client.resolveForSigning(EMAIL);
		assertEquals(renewed, signer);
		assertEquals(renewed, client.verify(client.sign(DATA, signer)).getSignerCert());
		// The TrustManager overload picks the default signing pair, which must now also carry the
		// renewed certificate.
		assertEquals(renewed, client.verify(client.sign(DATA, TrustManager.getInstance(client.getKeyManager()))).getSignerCert());

		// Replacing the file with a directory makes any later write of the store fail.
		new File(path).delete();
		new File(path).mkdir();
		X509Certificate carolCert = pki.leaf(TestPKI.keyPair(2048).getPublic(), "carol@example.com", KeyUsage.keyEncipherment, TestPKI.MCA);
		// verify must still return normally although the certificate it learns cannot be saved.
		client.verify(TestPKI.signed(DATA, signKeys.getPrivate(), renewed, TestPKI.SIGNING_ALGORITHM, carolCert));
		try {
			// A PKIException is expected, because a certificate the file could not take must not
			// stay cached in the client either.
			client.resolveForEncryption("carol@example.com");
			fail("cached a certificate the .jks file could not take");
		} catch (PKIException expected) {
		}
	}
}
