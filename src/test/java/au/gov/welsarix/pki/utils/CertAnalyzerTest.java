/*
 * Checks CertAnalyzer's static readers on certificates built for the purpose: a current leaf, an
 * expired leaf for the same key, a copy of the leaf with one added extension, and the Test chain's
 * CAs. The second test uses a version 1 certificate, which carries no extensions at all, to check
 * that the readers then answer false or null rather than throw, while the email still comes from
 * the subject name.
 */
package au.gov.welsarix.pki.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.gov.welsarix.pki.TestPKI;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CertAnalyzerTest {
	static final String EMAIL = "alice@example.com";

	@Test
	public void analysesALeafAndItsCAs() throws Exception {
		TestPKI pki = new TestPKI("Test");
		KeyPair keys = TestPKI.keyPair(2048);
		X509Certificate leaf = pki.leaf(keys.getPublic(), EMAIL, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, TestPKI.MCA);
		// Same key, keyEncipherment only, and expired 1 day ago, so it serves both the usage
		// checks and the newer and current comparisons.
		X509Certificate older = pki.leaf(keys.getPublic(), EMAIL, KeyUsage.keyEncipherment, TestPKI.MCA, -3, -1, TestPKI.SIGNING_ALGORITHM);
		// Copies the leaf and adds one non-critical extension under the first OID of the array
		// getRANumber reads, holding the number as a PrintableString; the copy is re-signed with
		// the CA key.
		X509Certificate withRA = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(leaf)
				.addExtension(new ASN1ObjectIdentifier(CertAnalyzer.DHS_MEDICARE_MASTER_PROGRAM_RAN_OID[0]), false, new DERPrintableString("1234567890"))
				.build(new JcaContentSignerBuilder(TestPKI.SIGNING_ALGORITHM).build(pki.caKeys.getPrivate())));

		assertTrue(CertAnalyzer.isSigningCert(leaf) && CertAnalyzer.isNonRepudiation(leaf) && !CertAnalyzer.isEncryptionCert(leaf));
		assertTrue(CertAnalyzer.isEncryptionCert(older) && !CertAnalyzer.isSigningCert(older));
		assertTrue(CertAnalyzer.isCertAuthority(pki.ca) && !CertAnalyzer.isCertAuthority(leaf));
		// The issuing CA is a CA but not a root, since the root issued it rather than itself.
		assertTrue(CertAnalyzer.isRootCA(pki.root) && !CertAnalyzer.isRootCA(pki.ca));
		assertEquals(TestPKI.MCA, CertAnalyzer.getPolicyID(leaf));
		// The leaf's authority key identifier must equal the CA's subject key identifier, as
		// TestPKI.cert derives both from the CA's public key.
		assertArrayEquals(CertAnalyzer.getSKI(pki.ca), CertAnalyzer.getAKI(leaf));
		assertEquals(2048, CertAnalyzer.getRSAKeyLength(leaf));
		assertEquals("2048", CertAnalyzer.getRSAKeyLengthString(leaf));
		assertEquals(EMAIL, CertAnalyzer.getEmailAddress(leaf));
		assertEquals("1234567890", CertAnalyzer.getRANumber(withRA));
		// The serial is the hex of BigInteger.toByteArray, so a sign byte stays: a serial of 255
		// gives 00ff, not ff; the expiry part reuses formatYMD on notAfter.
		assertEquals("subject cn=" + EMAIL + ", sn(hex)=" + Hex.toHexString(leaf.getSerialNumber().toByteArray()) + ", usage=sign, expiry="
				+ CertAnalyzer.formatYMD(leaf.getNotAfter()), CertAnalyzer.genAliasofCertforKeyStore(leaf));
		// An eight-digit year, month, day string survives parsing and formatting unchanged.
		assertEquals("20261217", CertAnalyzer.formatYMD(CertAnalyzer.parseYMD("20261217")));
		// isNewer(a, b) holds when b is newer than a, and a null first argument loses to any
		// certificate.
		assertTrue(CertAnalyzer.isNewer(null, older) && CertAnalyzer.isNewer(older, leaf) && !CertAnalyzer.isNewer(leaf, older));
		assertTrue(CertAnalyzer.isCurrent(leaf) && !CertAnalyzer.isCurrent(older));
	}

	@Test
	public void absentExtensionsGiveFalseOrNull() throws Exception {
		KeyPair keys = TestPKI.keyPair(2048);
		long now = System.currentTimeMillis();
		// A version 1 builder writes no extensions, so the email sits only in the subject's E
		// component.
		X509Certificate bare = new JcaX509CertificateConverter().getCertificate(new JcaX509v1CertificateBuilder(new X500Name("CN=Bare,E=bare@example.com"),
				BigInteger.ONE, new Date(now - TestPKI.DAY), new Date(now + TestPKI.DAY), new X500Name("CN=Bare,E=bare@example.com"), keys.getPublic())
				.build(new JcaContentSignerBuilder(TestPKI.SIGNING_ALGORITHM).build(keys.getPrivate())));

		assertFalse(CertAnalyzer.isSigningCert(bare) || CertAnalyzer.isEncryptionCert(bare) || CertAnalyzer.isNonRepudiation(bare));
		// Self-signed, yet not a root CA, because no basic constraints mark it as a CA.
		assertFalse(CertAnalyzer.isCertAuthority(bare) || CertAnalyzer.isRootCA(bare));
		assertNull(CertAnalyzer.getPolicyID(bare));
		assertNull(CertAnalyzer.getAKI(bare));
		assertNull(CertAnalyzer.getSKI(bare));
		assertNull(CertAnalyzer.getRANumber(bare));
		// With no subject alternative name, the email is taken from the subject's E component.
		assertEquals("bare@example.com", CertAnalyzer.getEmailAddress(bare));
		// An unparsable date gives null instead of an exception.
		assertNull(CertAnalyzer.parseYMD("not a date"));
	}
}
