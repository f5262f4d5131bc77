/*
 * Checks PKIUtils' Base64 and gzip round trips and how it reads an email and an RA number from a
 * certificate.
 */
package au.gov.welsarix.pki.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.gov.welsarix.pki.TestPKI;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.Test;

public class PKIUtilsTest {
	static final byte[] DATA = "some data, some data, some data".getBytes();

	@Test
	public void encodesAndZipsRoundTrip() throws Exception {
		// Five bytes encode to eight characters, the last one a single = pad.
		assertEquals("aGVsbG8=", new String(PKIUtils.b64encode("hello".getBytes())));
		assertArrayEquals(DATA, PKIUtils.b64decode(PKIUtils.b64encode(DATA)));
		PKIUtils utils = new PKIUtils();
		// Compression is tested only as a round trip, with the same flag passed both ways.
		assertArrayEquals(DATA, utils.ungzip(utils.gzip(DATA, false), false));
	}

	@Test
	public void readsEmailAndRANumberOfACertificate() throws Exception {
		KeyPair keys = TestPKI.keyPair(2048);
		// Self-signed, since no issuer is given, with a ten-digit number after the colon in the CN
		// and the email as subject alternative name.
		X509Certificate withRA = TestPKI.cert(keys.getPublic(), "CN=Alice:1234567890,OU=Users,O=Test,C=AU", null, keys.getPrivate(), false,
				KeyUsage.digitalSignature, null, "alice@example.com", -1, 1, TestPKI.SIGNING_ALGORITHM);
		X509Certificate withoutRA = TestPKI.cert(keys.getPublic(), "CN=Alice:12345,OU=Users,O=Test,C=AU", null, keys.getPrivate(), false,
				KeyUsage.digitalSignature, null, "alice@example.com", -1, 1, TestPKI.SIGNING_ALGORITHM);

		assertEquals("alice@example.com", PKIUtils.getEmailAddress(withRA));
		assertEquals("1234567890", PKIUtils.getRANumber(withRA));
		// A five-digit number after the colon yields null, not that number.
		assertNull(PKIUtils.getRANumber(withoutRA));
	}
}
