package au.gov.welsarix.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;

/**
 * This class provides miscellaneous utils for PKI
 * 
 */
public class PKIUtils {
	
	protected final static int BUFSIZE=32*1024;
	
	public static Logger logger = Logger.getLogger(PKIUtils.class);
	
	public static byte[] b64encode(byte[] src) {
		return Base64.encode(src);
	}
	
	public static byte[] b64decode(byte[] src) {
		return Base64.decode(src);
	}
	
	/**
	 * Gets an X509Cert's email address. It looks to a few places in the cert to find an email address
	 * @param x509Cert X509Certificate
	 * @return String
	 */
	public static String getEmailAddress (X509Certificate x509Cert) {
		//first get email address from SubjectAlternativeNames if email address can not be found, then try to get it from x509 Certificate
		//Email Address field
		String emailAddress = PKIUtils.getEmailAddressFromSubjectAlternativeNames(x509Cert);
		if (emailAddress == null) emailAddress = PKIUtils.getEmailAddressFromSubjectDN(x509Cert);
		return emailAddress;
	}

	private static String getEmailAddressFromSubjectDN(X509Certificate x509Cert) {
		LdapName ldapDN;
		String emailAddress = null;
		try {
			ldapDN = new LdapName(x509Cert.getSubjectDN().getName());
			for (Rdn rdn : ldapDN.getRdns()) {
				logger.debug(rdn.getType() + " : " + rdn.getValue());
				// The first RDN typed EMAILADDRESS or untyped wins; an unparsable DN is logged and
				// yields null.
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

	private static String getEmailAddressFromSubjectAlternativeNames(X509Certificate x509Cert) {
		String emailAddress = null;

		try {
			Collection<List<?>> altNames = x509Cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List c : altNames) {
					Integer value = (Integer)c.get(0);
					// Type 1 is rfc822Name; the last such entry wins.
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

	/**
	 * The whole DN must match. Takes exactly ten digits after a colon, allowing quotes or spaces
	 * before them, and needs a space, comma or quote after them, for example "CN=Name:1234567890,
	 * O=X" gives 1234567890.
	 */
	private static final Pattern raPattern = Pattern.compile(".*:[\" ]*([0-9]{10})[ ,\"]+.*");

	/**
	 * Gets an X509Cert's RA (Registration Authority) number
	 * @param x509Cert X509Certificate
	 * @return String
	 */
	public static String getRANumber(X509Certificate x509Cert)
	{
		Matcher ra_matcher = raPattern.matcher(x509Cert.getSubjectDN().getName());

		if (ra_matcher.matches() && ra_matcher.groupCount() >= 1) {
			return ra_matcher.group(1);
		}

		return null;
	}

	
	 //gzip source byte array
    public byte[] gzip( byte[] source, boolean fake ) throws IOException
    {
        // Produces a ZIP archive with a single entry named "data", not gzip format; ungzip reads
        // it back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream( source.length ) ;
        ZipOutputStream zos = new ZipOutputStream( baos );
        zos.putNextEntry( new ZipEntry( "data" ) );
        zos.write( source );
        zos.close();
        return baos.toByteArray();
    }

    // unzip source byte array
    public byte[] ungzip( byte[] source, boolean fake ) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream( source.length ) ;
        ByteArrayInputStream is = new ByteArrayInputStream( source );

        int len;
        ZipInputStream zis = new ZipInputStream( is );
        // Only the first entry is read; when there is no entry, read returns -1 at once and the
        // result is empty.
        zis.getNextEntry();
        byte[] buff = new byte[BUFSIZE];
        while( (len = zis.read( buff )) != -1 )
        {
            baos.write( buff, 0, len );
        }
        zis.close();
        return baos.toByteArray();
    }
}
