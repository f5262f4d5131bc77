/*
 * Runs the client's signing, verification, encryption, decryption and listing jobs against one
 * .jks file that createStore writes once for the whole class. Every test reaches the client
 * through client(), which calls getInstance on that same path and password, so all tests share the
 * one file.
 */
package au.gov.welsarix.pki.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.welsarix.pki.TestPKI;
import au.gov.welsarix.pki.exceptions.PKIException;
import au.gov.welsarix.pki.messages.VerifyResult;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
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
		// The store ends with four entries: root and issuing CA as certificate entries, then two
		// key entries named by the store size when added (key2, then key3), each with the chain
		// leaf, CA, root.
		path = TestPKI.save(pki.add(pki.add(pki.store(), signKeys.getPrivate(), signCert), encKeys.getPrivate(), encCert), folder.newFile("alice.jks"));
	}

	/**
	 * Goes through getInstance on every call; resetGivesANewClient shows that after reset the next
	 * call returns a different object.
	 */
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

	@Test
	public void opensAClientThatCachedTheStoreAndChainedItsCA() throws Exception {
		KeyManager keyManager = client().getKeyManager();
		// Compared as sets, so the order of getCaCerts does not matter; only the two CA entries
		// may appear, not the leaves of the key entries.
		assertEquals(new HashSet<X509Certificate>(Arrays.asList(pki.root, pki.ca)), new HashSet<X509Certificate>(keyManager.getCaCerts()));
		assertEquals(signKeys.getPrivate(), keyManager.getSigningKey(signCert));
		TrustManager trustManager = TrustManager.getInstance(keyManager);
		assertTrue(trustManager.isTrusted(signCert));
		// The same OID the envelope in encryptsForARecipientAndDecrypts must carry.
		assertEquals("2.16.840.1.101.3.4.1.42", trustManager.getTrustedSymetricEncAlgorithmOid());
	}

	@Test
	public void signsWithTheDefaultSigningCertificate() throws Exception {
		PKIClient client = client();
		// With one signing key pair in the store, the TrustManager overload finds that pair's
		// certificate without being told which.
		byte[] signed = client.sign(DATA, TrustManager.getInstance(client.getKeyManager()));
		assertEquals(signCert, client.verify(signed).getSignerCert());
	}

	@Test
	public void verifyRefusesChangedBytesAnotherChainAndAnUntrustedDigest() throws Exception {
		PKIClient client = client();
		byte[] changed = client.sign(DATA, signCert);
		// Decoding as ISO-8859-1 maps each byte to one char, so the index is the byte offset of
		// the encapsulated content; flipping bit 0 turns its first byte 'a' (0x61) into 0x60,
		// which the signature check must catch.
		int at = new String(changed, "ISO-8859-1").indexOf(new String(DATA, "ISO-8859-1"));
		changed[at] ^= 1;
		TestPKI other = new TestPKI("Other");
		KeyPair otherKeys = TestPKI.keyPair(2048);
		X509Certificate otherCert = other.leaf(otherKeys.getPublic(), "eve@example.com", KeyUsage.digitalSignature, TestPKI.MCA);
		// Each message must fail: the altered one, one signed by a leaf of a chain whose root the
		// store lacks, and one signed by the trusted key but with a SHA-1 digest.
		byte[][] messages = { changed, TestPKI.signed(DATA, otherKeys.getPrivate(), otherCert, TestPKI.SIGNING_ALGORITHM),
				TestPKI.signed(DATA, signKeys.getPrivate(), signCert, "SHA1withRSA") };
		for (byte[] message : messages) {
			try {
				client.verify(message);
				fail("verified an untrusted message");
			} catch (PKIException expected) {
			}
		}
	}

	@Test
	public void encryptsForARecipientAndDecrypts() throws Exception {
		PKIClient client = client();
		byte[] encrypted = client.encrypt(DATA, client.resolveForEncryption(EMAIL));
		// Checks the content-encryption algorithm written into the CMS envelope, not only that
		// decryption works.
		assertEquals("2.16.840.1.101.3.4.1.42", new CMSEnvelopedData(encrypted).getEncryptionAlgOID());
		assertArrayEquals(DATA, client.decryptData(encrypted));
	}

	@Test
	public void encryptionRefusesAnUnknownEmailAndDecryptionAMessageForAnotherKey() throws Exception {
		PKIClient client = client();
		try {
			client.resolveForEncryption("nobody@example.com");
			fail("resolved an unknown email");
		} catch (PKIException expected) {
		}
		// A leaf of the trusted CA whose private key is discarded at once, so the store holds no
		// key for it; a PKIException from either encrypt or decryptData passes.
		X509Certificate bobCert = pki.leaf(TestPKI.keyPair(2048).getPublic(), "bob@example.com", KeyUsage.keyEncipherment, TestPKI.MCA);
		try {
			client.decryptData(client.encrypt(DATA, bobCert));
			fail("decrypted without the key");
		} catch (PKIException expected) {
		}
	}

	@Test
	public void listsTheStoresCertificates() throws Exception {
		PKIClient client = client();
		// The encryption list is copied into an ArrayList so it compares as a List whatever
		// collection type it is; the signing list is compared as returned.
		assertEquals(Collections.singletonList(encCert), new ArrayList<X509Certificate>(client.getEncryptionCertificates()));
		assertEquals(Collections.singletonList(signCert), client.getSigningCertificates());
		// Two certificate entries plus two key entries.
		assertEquals(4, client.getKeyStore().size());
	}

	@Test
	public void tellsVersionAndVendor() throws Exception {
		// Accepts dot-separated numbers with an optional -SNAPSHOT suffix, such as 1.4 or
		// 2.0.1-SNAPSHOT; the version itself is the failure message.
		assertTrue(PKIClient.getVersion(), PKIClient.getVersion().matches("\\d+(\\.\\d+)*(-SNAPSHOT)?"));
		assertEquals("DHS Australia", client().getVendor());
	}

	@Test
	public void resetGivesANewClient() throws Exception {
		PKIClient old = client();
		// After reset the old object must not be handed out again, and the new one must still sign
		// and verify with the same file.
		old.reset();
		PKIClient client = client();
		assertNotSame(old, client);
		assertArrayEquals(DATA, client.verify(client.sign(DATA, signCert)).getVerifiedResult());
	}
}
