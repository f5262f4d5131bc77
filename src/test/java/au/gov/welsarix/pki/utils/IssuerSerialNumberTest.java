/*
 * Checks the equality of IssuerSerialNumber, which pairs an issuer name string with a serial
 * number.
 */
package au.gov.welsarix.pki.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import au.gov.welsarix.pki.exceptions.PKIException;

import java.math.BigInteger;

import org.junit.Test;

public class IssuerSerialNumberTest {
	static final BigInteger SERIAL = BigInteger.valueOf(4660);

	@Test
	public void equalForTheSameComponentsInAnyOrderOrSpelling() throws Exception {
		IssuerSerialNumber rfc2253 = new IssuerSerialNumber("CN=Test CA,OU=PKI,O=Test,C=AU", SERIAL);
		// Reversed order, spaces after commas and an extra EMAILADDRESS component still compare
		// equal, with equal hash codes.
		IssuerSerialNumber reversed = new IssuerSerialNumber("C=AU, O=Test, OU=PKI, CN=Test CA, EMAILADDRESS=ca@example.com", SERIAL);
		assertEquals(rfc2253, reversed);
		assertEquals(rfc2253.hashCode(), reversed.hashCode());
		assertEquals(new IssuerSerialNumber("CN=Test CA,O=Test,C=AU", SERIAL), new IssuerSerialNumber("CN=Test CA, O=Test, C=AU", SERIAL));
	}

	@Test
	public void unequalForAnotherSerialOrAMissingComponentAndRefusesAnUnparsableName() throws Exception {
		IssuerSerialNumber issuer = new IssuerSerialNumber("CN=Test CA,OU=PKI,O=Test,C=AU", SERIAL);
		assertFalse(issuer.equals(new IssuerSerialNumber("CN=Test CA,OU=PKI,O=Test,C=AU", BigInteger.ONE)));
		// The same leniency does not cover OU: a name lacking it differs from one that has it.
		assertFalse(new IssuerSerialNumber("CN=Test CA,O=Test,C=AU", SERIAL).equals(issuer));
		try {
			// A string that does not parse as a distinguished name makes the constructor throw
			// PKIException.
			new IssuerSerialNumber("not a name", SERIAL);
			fail("parsed an unparsable name");
		} catch (PKIException expected) {
		}
	}
}
