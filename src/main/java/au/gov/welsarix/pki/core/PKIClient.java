/*
 * Wraps a keystore-backed KeyManager and a TrustManager derived from it, and passes both to CMS
 * encoder and decoder singletons to encrypt, decrypt, sign and verify data. One client is held
 * statically: getInstance checks the keystore path with isPathexist and builds it on the first
 * successful call, and reset clears it so the next call builds another. Certificate resolution
 * keeps the newest certificate according to CertAnalyzer.isNewer, and signing candidates must also
 * pass the trust and policy checks. verify reloads the key manager from the keystore file and
 * rebuilds the trust manager when the store has grown.
 */
package au.gov.welsarix.pki.core;

import au.gov.welsarix.pki.cms.CMSDecoder;
import au.gov.welsarix.pki.cms.CMSEncoder;
import au.gov.welsarix.pki.exceptions.CMSException;
import au.gov.welsarix.pki.exceptions.PKIException;
import au.gov.welsarix.pki.messages.VerifyResult;
import au.gov.welsarix.pki.utils.CertAnalyzer;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PKIClient {

	/**
	 * Key looked up in the properties resource to obtain the version string.
	 */
	private static final String PKI_CLIENT_VERSION = "pki.client.version";
	/**
	 * Shared instance returned by getInstance; reset sets it back to null.
	 */
	private static PKIClient pki = null;
	/**
	 * Cached lazily by getVersion; stays null if loading fails, so a later call tries again.
	 */
	private static String version = null;
	private String pathKeyStore = null;
	private String passwordKeyStore = null;
	private KeyManager keyManager = null;
	private TrustManager trustManager = null;
	private Logger logger = Logger.getLogger(this.getClass());
	private CMSEncoder encoder = null;
	private CMSDecoder decoder = null;
	public static final String DEFAULT_VERSION_RESOURCE_FILE = "PKIClient.properties";

	/**
	 * getInstance()--->create PKIClient
	 * 
	 * @return PKIClient
	 * @throws PKIException
	 */
	public static synchronized PKIClient getInstance(String pathKeyStore, String passwordKeyStore) throws PKIException {
		// Once an instance exists, later calls return it and ignore their arguments, even when
		// they name a different keystore.
		if (pki == null) {
			// isPathexist either returns true or throws, so a bad path reaches the caller as a
			// PKIException and pki stays null.
			if(isPathexist(pathKeyStore)) {
				pki = new PKIClient(pathKeyStore, passwordKeyStore);
			}
		}
		
		return pki;
	}
	
	public static String getVersion(){
		if (version == null){
			readVersionFromFile();
		}
		return version;
	}

	/**
	 * Every failure is printed and swallowed, leaving version null; a missing resource gives a
	 * null stream, and Properties.load then throws.
	 */
	private static void readVersionFromFile() {
		try {
			Properties prop = new Properties();
			ClassLoader loader = PKIClient.class.getClassLoader();
			InputStream in = loader.getResourceAsStream(DEFAULT_VERSION_RESOURCE_FILE);
			prop.load(in );
			version = prop.getProperty(PKI_CLIENT_VERSION);
			// Only reached after a successful load, so the stream is not closed on failure.
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @param pathKeyStore
	 * @param passwordKeyStore
	 * @throws PKIException
	 */
	private PKIClient(String pathKeyStore, String passwordKeyStore) throws PKIException {
		try {
			logger.debug("Start PKIClient contstructor");
			this.pathKeyStore = pathKeyStore;
			this.passwordKeyStore = passwordKeyStore;
			// The KeyManager must exist first because the TrustManager is built from it.
			keyManager = KeyManager.getInstance(this.pathKeyStore, this.passwordKeyStore);
			trustManager = TrustManager.getInstance(keyManager);
			encoder = CMSEncoder.getInstance();
			decoder = CMSDecoder.getInstance();
			logger.debug("End PKIClient contstructor");
		} catch (Exception e) {
			// Every construction failure is wrapped, so callers of getInstance see only
			// PKIException.
			logger.error("Error while creating PKIClient: " + e);
			throw new PKIException("Error while creating PKIClient", e);
		}
	}

	/**
	 * decryptData Method
	 */
	public byte[] decryptData(byte[] encryptedData) throws PKIException {
		byte[] outputData = null;
		try {
			outputData = decoder.decryptData(encryptedData, trustManager, keyManager);
		} catch (CMSException e) {
			throw new PKIException("Failed to decrypt", e);
		}
		return outputData;
	}

	/**
	 * encrypt Method
	 */
	public byte[] encrypt(byte[] inputData, X509Certificate oca) throws PKIException {
		byte[] encryptedData = null;
		try {
			encryptedData = encoder.encrypt(inputData, oca, trustManager);
		} catch (Exception e) {
			throw new PKIException("error in encrypting", e);
		} // end try
		return encryptedData;
	}

	/**
	 * getKeyStore()--keyManager.getKeyStore();
	 */
	public KeyStore getKeyStore() {
		return keyManager.getKeyStore();
	}

	/**
	 * getVendor Method
	 */
	public String getVendor() {
		return "DHS Australia";
	}

	/**
	 * reset() --->Reset the PKIClient object
	 */
	public void reset() {
		// After reset this object's managers are null, so it must not be used again; obtain a new
		// client through getInstance.
		keyManager = null;
		pki = null;
		trustManager = null;
	}

	/**
	 * resolveForEncryption Method
	 * 
	 * @throws PKIException
	 */
	public X509Certificate resolveForEncryption(String alias) throws PKIException {
		// The loop starts from null and keeps each certificate that isNewer ranks above the
		// current best; an empty collection returns null instead of throwing.
		Collection<X509Certificate> certs = keyManager.getEncryptionCertificates(alias);
		X509Certificate newestCert = null;
		if (certs != null) {
			for (X509Certificate cert : certs) {
				if (CertAnalyzer.isNewer(newestCert, cert)) {
					newestCert = cert;
				}
			}
		} else {
			throw new PKIException("No Encryption certificate in key store");
		}
		return newestCert;
	}

	/**
	 * Method for getting all encryption certificates as a collection
	 */
	public Collection<X509Certificate> getEncryptionCertificates() {
		return keyManager.getEncryptionCertificates();
	}

	/**
	 * Method for getting all signing certificates as a collection
	 */
	public Collection<X509Certificate> getSigningCertificates() throws PKIException {
		return keyManager.getSigningCertificates();
	}

	/**
	 * resolveForSigning Method
	 * 
	 * @throws PKIException
	 */
	public X509Certificate resolveForSigning(String alias) throws PKIException {
		X509Certificate newestCert = null;
		if (alias == null || alias.isEmpty()) {
			// With a single signing certificate, it is used only if it is trusted and passes
			// isDHSCertPolicies; otherwise newestCert stays null and the check below throws.
			if (keyManager.isOnlyOneSigningCert()) {
				X509Certificate cert = keyManager.getDefaultSigningCertificate();
				if (trustManager.isTrusted(cert) && trustManager.isDHSCertPolicies(cert)) {
					newestCert = cert;
				}
			} else {
				Collection<X509Certificate> certs = keyManager.getSigningCertificates();
				if (certs == null) {
					throw new PKIException("No Signing key pair in key store");
				}
				for (X509Certificate cert : certs) {
					// A candidate must be newer and also pass both trust checks: if B is newer
					// than A but untrusted, B is skipped and A is kept if it passes.
					if (CertAnalyzer.isNewer(newestCert, cert) && trustManager.isTrusted(cert) && trustManager.isDHSCertPolicies(cert)) {
						newestCert = cert;
					}
				}
			}
		} else {
			Collection<X509Certificate> certs = keyManager.getSigningCertificates(alias);
			if (certs != null) {
				for (X509Certificate cert : keyManager.getSigningCertificates(alias)) {
					if (CertAnalyzer.isNewer(newestCert, cert) && trustManager.isTrusted(cert) && trustManager.isDHSCertPolicies(cert)) {
						newestCert = cert;
					}
				}
			} else {
				throw new PKIException("No Signing key pair in key store");
			}
		}

		// Reached from every branch when no certificate passed the filters.
		if (newestCert == null) {
			throw new PKIException("No Signing key in key store");
		}

		return newestCert;
	}

	/**
	 * sign() - sign
	 * 
	 * @throws PKIException
	 */
	public byte[] sign(byte[] inputData, X509Certificate cert) throws PKIException {
		// The key lookup is outside the try, so its PKIException reaches the caller without being
		// wrapped.
		PrivateKey privatekey = keyManager.getSigningKey(cert);
		try {
			return encoder.sign(inputData, privatekey, cert, trustManager);
		} catch (Exception e) {
			throw new PKIException("Failed to signed message", e);
		}
	}

	/**
	 * sign() - sign with the default signing certificate
	 * 
	 * @throws PKIException
	 */
	public byte[] sign(byte[] inputData, TrustManager trust) throws PKIException {
		byte[] signedData = null;
		try {
			// Signs with the default signing certificate and its key, but checks against the
			// caller's trust manager rather than this client's.
			signedData = encoder.sign(inputData, keyManager.getSigningKey(keyManager.getDefaultSigningCertificate()), keyManager.getDefaultSigningCertificate(), trust);
		} catch (Exception e) {
			throw new PKIException("Failed to signed message", e);
		}
		return signedData;
	}

	/**
	 * verify Method
	 * 
	 * @throws PKIException
	 */
	public synchronized VerifyResult verify(byte[] signedData) throws PKIException {
		VerifyResult result = null;
		try {
			// The store size before verification is compared afterwards to detect entries added
			// while verifying.
			int sizeBeforeverfication = keyManager.getKeyStore().size();
			result = decoder.verify(signedData, trustManager, keyManager);
			// Reloads the key manager from the keystore file; the trust manager is rebuilt only
			// when the store grew, since it is derived from the key manager.
			this.setKeyManager();
			if (sizeBeforeverfication < keyManager.getKeyStore().size()) {
				this.setTrustManager();
			}
		} catch (Exception e) {
			throw new PKIException("verification failure", e);
		}
		return result;
	}

	// isPathexist(filePath)
	public static boolean isPathexist(String filePath) throws PKIException {
		boolean result = false;
		File f = new File(filePath);
		if (f.exists()) {
			if (filePath.endsWith(".jks") || filePath.endsWith(".ks") || filePath.endsWith(".JKS") || filePath.endsWith(".KS")) {
				if (f.canWrite()) {
					result = true;
				} else {
					throw new PKIException("Do not have write permission to the JKS");
				}
			} else {
				throw new PKIException("File does not contain a .jks or .ks in its name");
			}
		} else {
			throw new PKIException("Java key store does not exist");
		}
		return result;
	}

	private void setKeyManager() throws Exception {
		// Uses the path and password saved by the constructor, so the reload reads the same
		// keystore file.
		keyManager = KeyManager.getInstance(this.pathKeyStore, this.passwordKeyStore);
	}

	private void setTrustManager() throws PKIException {
		trustManager = TrustManager.getInstance(keyManager);
	}

	public KeyManager getKeyManager() {
		return keyManager;
	}
}
