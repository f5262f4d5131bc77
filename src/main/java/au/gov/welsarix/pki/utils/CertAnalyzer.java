/*
 * Static helpers that read X.509 certificates: key-usage bits, certificate policy, basic
 * constraints and key identifiers (read by re-parsing the encoded certificate into a Bouncy Castle
 * holder), RSA key size, email address, validity comparisons and a registration-authority
 * extension value. Most extension readers catch every failure and return null or false, so callers
 * must treat those results as "absent or unreadable". The keystore alias is built from the subject
 * CN, serial number, a usage class taken from the CA and key-usage checks, and the expiry date
 * formatted by the shared YMD formatter. That formatter is the only shared state, and every use of
 * it locks on it.
 */
package au.gov.welsarix.pki.utils;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPublicKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * Provides useful utility methods for analyzing certificates along with some common formatting methods
 *
 */

public class CertAnalyzer {

	/**
	 * Shared log4j logger used by the email lookups to record RDNs and failures.
	 */
	public static Logger logger = Logger.getLogger(CertAnalyzer.class);

	
	/**
	 * Shared and mutable, so formatYMD and parseYMD synchronize on it before use.
	 */
	public static final SimpleDateFormat YMD =  new SimpleDateFormat("yyyyMMdd");
	public static final String[] DHS_MEDICARE_MASTER_PROGRAM_RAN_OID = { "1.2.36.73665175.1.10009" };
    public static final String OID_CA = "2.5.29.19";

    /**
     * Key usage bit 2 is keyEncipherment; a certificate with no key usage extension gives a null
     * array and so false.
     */
    public static boolean isEncryptionCert(X509Certificate c) {
    	boolean rt = false;
        boolean[] keyUsage = c.getKeyUsage();
        if(keyUsage == null) return rt;
        if(keyUsage[2]) {
        	rt = true;
        }
        return rt;
    }

    /**
     * Key usage bit 0 is digitalSignature; false when the key usage extension is absent.
     */
    public static boolean isSigningCert(X509Certificate c) {
    	boolean rt = false;
        boolean[] keyUsage = c.getKeyUsage();
        if(keyUsage == null) return rt;
        if(keyUsage[0]) {
        	rt = true;
        }
        return rt;
    }

    
    /**
     * Key usage bit 1 is nonRepudiation; false when the key usage extension is absent.
     */
    public static boolean isNonRepudiation(X509Certificate c) {
    	boolean rt = false;
        boolean[] keyUsage = c.getKeyUsage();
        if(keyUsage == null) return rt;
        if(keyUsage[1]) {
        	rt = true;
        }
        return rt;
    }

    /**
     * Returns only the first policy's OID; a missing policies extension, an empty policy list or
     * an encoding error is caught and gives null.
     */
    public static String getPolicyID(X509Certificate c) {
    	try{
    		X509CertificateHolder crtHolder = new X509CertificateHolder(c.getEncoded());     
    		CertificatePolicies cpolicies = CertificatePolicies.fromExtensions(crtHolder.getExtensions());
    		PolicyInformation[] pinfo = cpolicies.getPolicyInformation();
    		PolicyInformation p = pinfo[0];
    		return p.getPolicyIdentifier().getId();

    	}catch(Throwable t){
    		return null;
    	}
    	
    }
    
    /**
     * A certificate without basic constraints fails inside the try, so it is reported as not a CA
     * rather than throwing.
     */
    public static boolean isCertAuthority(X509Certificate c) {
    	boolean isCA = false;
    	try{
    		X509CertificateHolder crtHolder = new X509CertificateHolder(c.getEncoded());     

    		BasicConstraints bc = BasicConstraints.fromExtensions(crtHolder.getExtensions());
    		isCA = bc.isCA();
    	}catch(Throwable t){
    		return false;
    	}
    	
    	return isCA;

    }


    /**
     * Returns the key identifier bytes of the authority key identifier extension; any failure,
     * including an absent extension, gives null.
     */
    public static byte[] getAKI(X509Certificate c) {
    	try{
    		X509CertificateHolder crtHolder = new X509CertificateHolder(c.getEncoded());     
    		AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.fromExtensions(crtHolder.getExtensions());
    		return aki.getKeyIdentifier();

    	}catch(Throwable t){
    		return null;
    	}
    }

    /**
     * Returns the subject key identifier bytes; any failure, including an absent extension, gives
     * null.
     */
    public static byte[] getSKI(X509Certificate c) {
    	try{
    		X509CertificateHolder crtHolder = new X509CertificateHolder(c.getEncoded());     
    		SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(crtHolder.getExtensions());
    		return ski.getKeyIdentifier();

    	}catch(Throwable t){
    		return null;
    	}
    }

    /**
     * Modulus bit length as a decimal string, so a 2048-bit modulus gives "2048"; null for non-RSA
     * keys.
     */
    public static String getRSAKeyLengthString(X509Certificate cert) {
		PublicKey pubkey = cert.getPublicKey();
		String len = null;
		if(pubkey instanceof RSAPublicKey) {
			int bitlen = ((RSAPublicKey)pubkey).getModulus().bitLength();
			len = Integer.toString(bitlen);
		}
		return len;
	}

    /**
     * Returns 0 for any non-RSA key, so callers can read 0 as "not RSA".
     */
    public static int getRSAKeyLength(X509Certificate cert) {
		PublicKey pubkey = cert.getPublicKey();
		if(pubkey instanceof BCRSAPublicKey) {
			int bitlen = ((BCRSAPublicKey)pubkey).getModulus().bitLength();
			return bitlen;
		}else if(pubkey instanceof RSAPublicKey) {
			int bitlen = ((RSAPublicKey)pubkey).getModulus().bitLength();
			return bitlen;
		}
		return 0;
	}

    public static String getCertSigAlgName(X509Certificate cert) {
    	return cert.getSigAlgName();
    }

	/**
	 * LdapName lists RDNs rightmost first; the first RDN whose type is empty or exactly
	 * "EMAILADDRESS" (case-sensitive) wins, and a DN parse error is logged and gives null.
	 */
	private static String getEmailAddressFromSubjectDN(X509Certificate x509Cert) {
		LdapName ldapDN;
		String emailAddress = null;
		try {
			ldapDN = new LdapName(x509Cert.getSubjectDN().getName());
			for (Rdn rdn : ldapDN.getRdns()) {
				logger.debug(rdn.getType() + " : " + rdn.getValue());
				if (rdn.getType().isEmpty() || rdn.getType().equals("EMAILADDRESS")) {
					emailAddress = (String)rdn.getValue();
					break;
				}
			}
		} catch (InvalidNameException e) {
			logger.error(e);
		}

		return emailAddress;
	}

	/**
	 * General-name type 1 is rfc822Name; the loop does not stop, so with several entries the last
	 * one wins, and any exception is logged as a warning and gives null.
	 */
	private static String getEmailAddressFromSubjectAlternativeNames(X509Certificate x509Cert) {
		String emailAddress = null;

		try {
			Collection<List<?>> altNames = x509Cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List c : altNames) {
					Integer value = (Integer)c.get(0);
					if (value != null && value.intValue() == 1) {
						emailAddress = (String) c.get(1);
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e);
		}

		return emailAddress;
	}

	public static String getEmailAddress (X509Certificate x509Cert) {
		//first get email address from SubjectAlternativeNames if email address can not be found, then try to get it from x509 Certificate
		//Email Address field
		String emailAddress = getEmailAddressFromSubjectAlternativeNames(x509Cert);
		// The subject DN is consulted only when the alternative names yield no email address.
		if (emailAddress == null) emailAddress = CertAnalyzer.getEmailAddressFromSubjectDN(x509Cert);
		return emailAddress;
	}
    
    /**
     * True when nothing is chosen yet or the candidate starts strictly later; equal start times or
     * a null candidate give false.
     */
    public static boolean isNewer(X509Certificate choosing, X509Certificate candidate) {
        if(choosing == null && candidate != null) {
            return true;
        }

        if(choosing != null && candidate != null
            && candidate.getNotBefore().after(choosing.getNotBefore())) {
            return true;
        }

        return false;
    }

    /**
     * Both comparisons are strict, so at exactly notBefore or notAfter the certificate is not
     * current; null gives false.
     */
    public static boolean isCurrent(X509Certificate candidate) {
        if(candidate != null) {
            Date now = new Date();
            return candidate.getNotBefore().before(now) && candidate.getNotAfter().after(now);
        }

        return false;
    }

    /**
     * Compares subject and issuer names only; the signature is not checked here, which isRootCA
     * does separately.
     */
    public static boolean isSelfSignedCert(X509Certificate cert) {
        return (cert != null && cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()));
    }

    /**
     * Formats a Date to a string containing the compact yyyyMMdd date format
     * @param d Date
     * @return String
     */
    public static String formatYMD(Date d) {
        if(d == null) return null;

        // SimpleDateFormat is not thread-safe, so the shared instance is locked for each format.
        synchronized(YMD) {
            return YMD.format(d);
        }
    }

    /**
     * Parses a String yyyyMMdd compact date format and returns a Date object.
     * @param st String
     * @return Date
     */
    public static Date parseYMD(String st) {
    	if(st != null) {
    	    // Same lock as formatYMD; unparseable text returns null instead of throwing.
    	    synchronized(YMD) {    	    	
    	    	try {
    	    		return YMD.parse(st);
    	    	} catch (ParseException px) {
    		        return null;
    	    	}
    	    }
    	}
    	
        return null;
    } 


    /**
     * Generates an alias of a X509Certificate for saving into KeyStore using the following format
     * subject cn=a, sn(hex)=b, usage=sign, expiry=yyyyMMdd
     * @param cert X509Certificate
     * @return String
     */
    public static String genAliasofCertforKeyStore(X509Certificate cert) {
    	if(cert == null) return null;

    	try {
    		// getRdns runs rightmost first, so with several CN values the leftmost one is kept; no
    		// CN leaves the text "cn=null".
    		LdapName ldapDn = new LdapName(cert.getSubjectDN().getName());
    		String cn = null;
    		for(Rdn rdn : ldapDn.getRdns()) {
    			if(rdn.getType().equalsIgnoreCase("cn")) {
    				cn = (String)rdn.getValue();
    			}
    		}

	    	String usage = null;
	    	// CA status overrides key usage, and signing overrides encryption when both bits are
	    	// set; with neither, the alias reads "usage=null".
	    	if(isCertAuthority(cert)) {
	    		usage = "ca";
	    	}else {
		    	if(isEncryptionCert(cert)) {
	    			usage = "encrypt";
		    	}
		    	if(isSigningCert(cert)) {
		    		usage = "sign";
		    	}
	    	}
	    	
	    	StringBuffer sb = new StringBuffer();
	    	sb.append("subject cn=").append(cn);
	    	// toByteArray is two's complement and may add a leading zero byte, so serial 255
	    	// becomes "00ff", not "ff".
	    	sb.append(", sn(hex)=").append(Hex.toHexString(cert.getSerialNumber().toByteArray()));
	    	sb.append(", usage=").append(usage);
	    	sb.append(", expiry=").append(formatYMD(cert.getNotAfter()));
	    	

	    	// Any exception while building the alias is swallowed and the method returns null.
	    	return sb.toString();    	
    	}catch(Exception e) {
    		
    	}
    	
    	return null;
    	
    }
    

    /**
     * Takes a byte[] and returns a hex encoding string
     * @param bytes byte[]
     * @return String
     */
    public static String bytesToHex(byte[] bytes) {
    	return Hex.toHexString(bytes);
    }
    

	public static boolean isRootCA(X509Certificate cert) {
		// Only certificates that are both CAs and named as their own issuer go on to the validity
		// and signature checks.
		boolean result = (isCertAuthority(cert) && isSelfSignedCert(cert));
		//Try to verify the certificate
		if (result) {
			try {
				// checkValidity throws outside the validity window and verify throws if the
				// certificate's own key does not verify its signature; either makes it not a root.
				cert.checkValidity();
				cert.verify(cert.getPublicKey());
				return true;
			} catch(Throwable t) {
				return false;
			}
		}
		return false;
	}

	public static String getRANumber(X509Certificate cert) {
		String certRa = null;
		for (int i = 0; i < DHS_MEDICARE_MASTER_PROGRAM_RAN_OID.length; i++ ) {

			// The first OID whose extension is present wins; the remaining bytes are decoded with
			// the platform default charset.
			byte[] encodedValue = cert.getExtensionValue(DHS_MEDICARE_MASTER_PROGRAM_RAN_OID[i]);
			if (encodedValue != null)
			{
				//skip the first 4 bytes of the encoded extension value
				certRa = (new String(encodedValue, 4, encodedValue.length - 4));

				break;
			}
		}

		return certRa;
	}
}
