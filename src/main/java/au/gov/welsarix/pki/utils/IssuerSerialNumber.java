/*
 * Holds an issuer distinguished name and serial number, and compares pairs by the serial plus the
 * CN, OU, O and C values parsed from the name; the raw issuer string and any other attributes play
 * no part in equality or hashing. Setting the issuer parses it first, so an invalid name throws
 * PKIException and leaves the previous values in place.
 */
package au.gov.welsarix.pki.utils;

import au.gov.welsarix.pki.exceptions.PKIException;

import java.math.BigInteger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

/**
 * Represents an issuer distinguished name and a serial number. Used to compare an issuer and serial number pair
 *
 */
public class IssuerSerialNumber {
	private String issuer;
	private BigInteger serialNumber;
	/**
	 * Parsed issuer components; each stays null when the name lacks that attribute type.
	 */
	private String cn;
	private String ou;
	private String o;
	private String c;
	 
	Logger logger = Logger.getLogger(getClass());

	/**
	 * Throws PKIException when the issuer is not a valid LDAP name; the serial may be null.
	 */
	public IssuerSerialNumber (String issuer, BigInteger serialNumber) throws PKIException {
		setIssuer(issuer);
		this.serialNumber = serialNumber;
	}

	public String getIssuer() {

		return issuer;
	}

	public void setIssuer(String issuer)  throws PKIException  {
		setRdns(issuer);
		this.issuer = issuer;
	}

	private void setRdns(String distinguishedName) throws PKIException {
		try {
			LdapName ldapDN = new LdapName(distinguishedName);
			// Cleared only after parsing succeeds, so components of an earlier issuer do not carry
			// over.
			cn = ou = o = c = null;
			for (Rdn rdn : ldapDN.getRdns()) {
				if (rdn.getType() != null && !rdn.getType().isEmpty()) {
					// Types are matched case-sensitively, so a lowercase "cn" is ignored; for a
					// repeated type the leftmost RDN wins, since getRdns runs rightmost first.
					if (rdn.getType().equals("CN")) {
						cn = (String)rdn.getValue();
					} else if (rdn.getType().equals("OU")) {
						ou = (String)rdn.getValue();
					} else if (rdn.getType().equals("O")) {
						o = (String)rdn.getValue();
					} else if (rdn.getType().equals("C")) {
						c = (String)rdn.getValue();
					}
				}
			}
		} catch (InvalidNameException e) {
			logger.error(e);
			throw new PKIException (e);
		}
	}

	public int hashCode() {
		// Built from the same fields equals compares, so equal instances always hash alike.
		return  (cn == null? 0 : 31 * cn.hashCode() ) + (ou == null? 0 : 21 * ou.hashCode() ) + (o == null? 0 : 11 * o.hashCode() ) + (c == null? 0 : 41 * c.hashCode() ) + (serialNumber == null? 0 : serialNumber.hashCode() * 51);
	}

	public boolean equals(Object obj) {			
	    if (this == obj) {
	        return true;
	    }
	    if (obj == null) {
	        return false;
	    }
	    if (getClass() != obj.getClass()) {
	        return false;
	    }
	    IssuerSerialNumber other = (IssuerSerialNumber) obj;
		// A null serial matches only another null serial.
		if ((serialNumber == null && other.serialNumber != null) || (serialNumber != null && other.serialNumber == null)) {
			return false;
		}

		if (serialNumber != null && !serialNumber.equals(other.serialNumber)) {
			return false;
		}

		// A component missing from one instance only makes them unequal; missing from both, it matches.
		if (cn == null ? other.cn != null : !cn.equals(other.cn)) {
			return false;
		}
		
		if (ou == null ? other.ou != null : !ou.equals(other.ou)) {
			return false;
		}
		
		if (o == null ? other.o != null : !o.equals(other.o)) {
			return false;
		}
		
		if (c == null ? other.c != null : !c.equals(other.c)) {
			return false;
		}

	    return true;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}
}
