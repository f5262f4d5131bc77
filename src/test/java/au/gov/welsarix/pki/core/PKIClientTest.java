package au.gov.welsarix.pki.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import au.gov.welsarix.pki.TestPKI;
import au.gov.welsarix.pki.messages.VerifyResult;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client jobs on a store of one root, one issuing CA, and one signing and one encryption key pair. */
public class PKIClientTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String EMAIL = "alice@example.com";
	static final byte[] DATA = "a message for the client".getBytes();
	static TestPKI pki;
	static KeyPair signKeys, encKeys;
	static X509Certificate signCert, encCert;
	static String path;

	@BeforeClass
	public static void createStore() throws Exception {
		pki = new TestPKI("Test");
		signKeys = TestPKI.keyPair(2048);
		encKeys = TestPKI.keyPair(2048);
		signCert = pki.leaf(signKeys.getPublic(), EMAIL, KeyUsage.digitalSignature, TestPKI.MCA);
		encCert = pki.leaf(encKeys.getPublic(), EMAIL, KeyUsage.keyEncipherment, TestPKI.MCA);
		path = TestPKI.save(pki.add(pki.add(pki.store(), signKeys.getPrivate(), signCert), encKeys.getPrivate(), encCert), folder.newFile("alice.jks"));
	}

	static PKIClient client() throws Exception {
		return PKIClient.getInstance(path, TestPKI.PASSWORD);
	}

	@Test
	public void signsWithAChosenCertificateAndVerifies() throws Exception {
		PKIClient client = client();
		X509Certificate cert = client.resolveForSigning(EMAIL);
		assertEquals(signCert, cert);

		VerifyResult result = client.verify(client.sign(DATA, cert));

		assertArrayEquals(DATA, result.getVerifiedResult());
		assertEquals(signCert, result.getSignerCert());
		assertTrue(result.isCertTrusted());
	}
}
