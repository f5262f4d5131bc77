/*
 * Checks which certificates a TrustManager accepts when built from the KeyManager of a store
 * holding the Test root and issuing CA plus two extra CA entries: one from another chain and one,
 * signed by the Test root, that has expired. All tests share the one manager made in
 * createTrustManager, and each builds the certificates it checks, reusing one public key where the
 * key itself is not under test.
 */
package au.gov.welsarix.pki.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.gov.welsarix.pki.TestPKI;
import au.gov.welsarix.pki.exceptions.PKIException;

import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The trust decision of a TrustManager built, as the client builds it, from a key store's KeyManager. */
public class TrustManagerTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static final String EMAIL = "alice@example.com";
	static final int SIGNING = KeyUsage.digitalSignature;
	static TestPKI pki;
	static PublicKey key;
	static X509Certificate foreignCA, expiredCA;
	static String path;
	static TrustManager trustManager;

	@BeforeClass
	public static void createTrustManager() throws Exception {
		pki = new TestPKI("Test");
		key = TestPKI.keyPair(2048).getPublic();
		// The issuing CA of a separate chain whose root is never put in the store.
		foreignCA = new TestPKI("Other").ca;
		// Signed by the Test root but valid only from 20 to 10 days ago, so it is stored yet
		// expired.
		expiredCA = TestPKI.cert(key, "CN=Old CA,OU=PKI,O=Test,C=AU", pki.root, pki.rootKeys.getPrivate(), true, KeyUsage.keyCertSign, null, null, -20, -10, TestPKI.SIGNING_ALGORITHM);
		KeyStore store = pki.store();
		store.setCertificateEntry("foreign", foreignCA);
		store.setCertificateEntry("expired", expiredCA);
		path = TestPKI.save(store, folder.newFile("ca.jks"));
		trustManager = TrustManager.getInstance(KeyManager.getInstance(path, TestPKI.PASSWORD));
	}

	@Test
	public void trustsACurrentLeafOfTheIssuingCA() throws Exception {
		X509Certificate leaf = pki.leaf(key, EMAIL, SIGNING, TestPKI.MCA);
		assertTrue(trustManager.isTrusted(leaf));
		assertTrue(trustManager.isDHSCertPolicies(leaf));
		assertTrue(trustManager.isDHSCertPolicy(leaf));
	}

	@Test
	public void refusesExpiredForeignShortKeyAndUnlistedAlgorithmLeaves() throws Exception {
		TestPKI other = new TestPKI("Other");
		// Each entry fails for its own reason: expired, issued by the Other chain, a 1024-bit key,
		// signed with SHA512withRSA, or the Other chain's CA; the certificate text is the failure
		// message, so it names the failing case.
		X509Certificate[] refused = { pki.leaf(key, EMAIL, SIGNING, TestPKI.MCA, -3, -1, TestPKI.SIGNING_ALGORITHM),
				other.leaf(key, EMAIL, SIGNING, TestPKI.MCA),
				pki.leaf(TestPKI.keyPair(1024).getPublic(), EMAIL, SIGNING, TestPKI.MCA),
				pki.leaf(key, EMAIL, SIGNING, TestPKI.MCA, -1, 365, "SHA512withRSA"),
				other.ca };
		for (X509Certificate cert : refused) {
			assertFalse(cert.toString(), trustManager.isTrusted(cert));
		}
	}

	@Test
	public void acceptsOnlyTheConfiguredPolicies() throws Exception {
		// The plural policy check accepts both configured OIDs, while the singular one accepts
		// only MCA, as the MCA leaf in trustsACurrentLeafOfTheIssuingCA shows.
		X509Certificate organisation = pki.leaf(key, EMAIL, SIGNING, TestPKI.ORGANISATION);
		assertTrue(trustManager.isDHSCertPolicies(organisation));
		assertFalse(trustManager.isDHSCertPolicy(organisation));
		assertFalse(trustManager.isDHSCertPolicies(pki.leaf(key, EMAIL, SIGNING, "1.2.3.4")));
	}

	@Test
	public void trustsTheStoresCAsAndAnIssuingCASignedByItsRoot() throws Exception {
		assertTrue(trustManager.isTrusted(pki.root));
		assertTrue(trustManager.isTrusted(pki.ca));
		// A CA never put in the store is still trusted, because it chains to the stored root.
		assertTrue(trustManager.isTrusted(pki.issuingCA(key, "CN=Test CA 2,OU=PKI,O=Test,C=AU")));
	}

	@Test
	public void refusesStoredCAsNotChainedToTheRootOrExpired() throws Exception {
		// Both sit in the store, so being stored alone does not make a CA trusted.
		assertFalse(trustManager.isTrusted(foreignCA));
		assertFalse(trustManager.isTrusted(expiredCA));
	}

	@Test
	public void aClientOfAStoreWithoutSigningKeyPairsResolvesNoSigningCertificate() throws Exception {
		try {
			// The store holds only certificate entries; a PKIException from either getInstance or
			// resolveForSigning passes.
			PKIClient.getInstance(path, TestPKI.PASSWORD).resolveForSigning(null);
			fail("resolved a signing certificate");
		} catch (PKIException expected) {
		}
	}
}
