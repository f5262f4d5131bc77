/*
 * Loads a JKS key store file into one shared instance and sorts its entries into caches keyed by
 * issuer name and serial number: CA certificates, encryption and signing certificates, and the
 * private keys for signing and decryption. Lookup methods read only these caches and report
 * nothing found either as null or as a PKIException. renewCertificates takes incoming
 * certificates, adds trusted ones the caches lack as store entries, and pairs a newer certificate
 * with an existing private key when their RSA moduli match. After each change it rewrites the
 * whole store file and then updates the caches. loadKeyStore must create the KeyStore object
 * before cacheCertificatesKeys reads the file into it.
 */
package au.gov.welsarix.pki.core;

import au.gov.welsarix.pki.exceptions.PKIException;
import au.gov.welsarix.pki.utils.CertAnalyzer;
import au.gov.welsarix.pki.utils.IssuerSerialNumber;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.apache.log4j.Logger;

/**
 * The cache fields are volatile and are replaced as a whole by initialise; renewal code locks the
 * single map it updates.
 */
public class KeyManager {

	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Null after initialise until loadKeyStore creates a fresh JKS instance.
	 */
	private volatile KeyStore keyStore;

	private String keyStorePath;

	private char[] keyStorePassword;

	/**
	 * Holds every encryption certificate, whether or not a decryption key exists for it.
	 */
	private volatile HashMap<IssuerSerialNumber, X509Certificate> certsEnc;

	private volatile HashMap<IssuerSerialNumber, X509Certificate> certsSign;

	private volatile Hashtable<IssuerSerialNumber, X509Certificate> cacerts;

	/**
	 * Membership here is what marks a signing certificate as having a usable key pair in
	 * getSigningCertificates and getSigningCertificate.
	 */
	private volatile HashMap<IssuerSerialNumber, PrivateKey> signingKeys;

	private volatile HashMap<IssuerSerialNumber, PrivateKey> decryptionKeyEntries;

	/**
	 * Set once by getInstance; later calls return it unchanged whatever path and password they
	 * pass.
	 */
	private static KeyManager keyManager = null;

	private KeyManager(String certStorePath, String certPassword) {

		logger.debug("Start KeyManager contstructor");
		this.keyStorePath = certStorePath;
		// The same password opens the store and every key entry in it (see getKey and
		// setKeyEntry).
		this.keyStorePassword = certPassword.toCharArray();
		// Creates empty caches so that cacheCertificatesKeys can put into them; without it those
		// puts would hit null maps.
		initialise();
		logger.debug("End KeyManager contstructor");
	}

	/**
	 * 
	 * Returns instances of the KeyManager. Will create the instance on the
	 * first call.
	 */
	public static synchronized KeyManager getInstance(String keyStorePath,
			String password) throws Exception {

		if (keyManager == null) {
			keyManager = new KeyManager(keyStorePath, password);
			// The field is assigned before loading, so if loading throws, later calls return this
			// instance without trying to load again.
			keyManager.loadKeyStore();
		}

		return keyManager;
	}

	private void cacheCertificatesKeys() throws PKIException {
		FileInputStream fis = null;
		try {
			logger.debug("Start KeyManager cacheCertificatesKeys");
			// Requires keyStore to be non-null, which loadKeyStore ensures by creating it first.
			fis = new FileInputStream(keyStorePath);
			this.getKeyStore().load(fis, this.keyStorePassword);
			logger.debug("Get Key Store");

			X509Certificate cert;
			PrivateKey privateKey;
			String alias;

			Enumeration aliases = this.getKeyStore().aliases();
			logger.debug("enumerate through the keys store aliasees");
			while (aliases.hasMoreElements()) {
				alias = (String) aliases.nextElement();
				logger.debug("get certificate keys store alias");
				cert = (X509Certificate) this.getKeyStore().getCertificate(
						alias);
				// Entries that carry no certificate are skipped.
				if (cert == null) {
					continue;
				}
				logger.debug("get private key of key store alias");
				// For trusted-certificate entries getKey returns null, which sends the certificate
				// to the no-key branches below.
				privateKey = (PrivateKey) this.getKeyStore().getKey(alias,
						this.keyStorePassword);

				logger.debug("get issuer and serial number of cert");
				// The issuer name comes from getName in RFC 2253 form; two entries with equal
				// issuer and serial overwrite each other in every cache.
				IssuerSerialNumber entryKey = new IssuerSerialNumber(cert
						.getIssuerX500Principal().getName(),
						cert.getSerialNumber());
				logger.debug("check to see if it is a ca");
				// CA certificates go only to cacerts, and any private key stored with them is not
				// cached.
				if (CertAnalyzer.isCertAuthority(cert)) {
					logger.debug("add ca to cache");
					this.cacerts.put(entryKey, cert);
					continue;
				}

				logger.debug("if not ca check if it is encryption");
				if (CertAnalyzer.isEncryptionCert(cert)) {
					logger.debug("it is encryption certificate");
					if (privateKey == null) {
						logger.debug("no private key add to encrypt cert cache");
						this.certsEnc.put(entryKey, cert);
					} else {
						logger.debug("have private key add to encrypt cert cache and decryptionkey cache");
						this.certsEnc.put(entryKey, cert);
						this.decryptionKeyEntries.put(entryKey, privateKey);
					}
				}

				logger.debug("if not ca and not encryption check if signing");
				// There is no continue after the encryption branch, so a certificate that is both
				// encryption and signing lands in both caches, and its key lands in both key maps.
				if (CertAnalyzer.isSigningCert(cert)) {
					logger.debug("it is signing certificate");
					if (privateKey == null) {
						logger.debug("no private key add to signing cert cache");
						this.certsSign.put(entryKey, cert);
					} else {
						logger.debug("have private key add to signing cert cache and signingkey cache");
						this.certsSign.put(entryKey, cert);
						this.signingKeys.put(entryKey, privateKey);
					}
				}
			}
			logger.debug("End KeyManager cacheCertificatesKeys");

		} catch (Exception e) {
			// Resets the caches and nulls keyStore so that a half-finished load leaves nothing
			// visible.
			this.initialise();
			logger.error("Unable to load key store: ", e);
			throw new PKIException("Unable to load key store: ", e);
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				// A failure to close the stream also resets the caches, discarding entries that
				// had already loaded.
				this.initialise();
				logger.error("Unable to load key store: ", e);
				throw new PKIException(e);
			}
		}

	}

	void initialise() {
		logger.debug("Start KeyManager initialise");
		this.keyStore = null;
		this.certsEnc = new HashMap<IssuerSerialNumber, X509Certificate>();
		this.certsSign = new HashMap<IssuerSerialNumber, X509Certificate>();
		this.cacerts = new Hashtable<IssuerSerialNumber, X509Certificate>();
		this.signingKeys = new HashMap<IssuerSerialNumber, PrivateKey>();
		this.decryptionKeyEntries = new HashMap<IssuerSerialNumber, PrivateKey>();
		logger.debug("End KeyManager initialise");

	}

	/**
	 * Each call builds a new KeyStore object; the caches are not cleared here, so a reload adds to
	 * or overwrites the existing map entries.
	 */
	synchronized void loadKeyStore() throws PKIException {
		try {
			this.keyStore = KeyStore.getInstance("JKS");

			cacheCertificatesKeys();
		} catch (Exception e) {
			logger.error("Error while loading keystore with file: "
					+ this.keyStorePath, e);
			throw new PKIException(e);
		}
	}

	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	/**
	 * Matches the email address case-insensitively and returns null rather than an empty
	 * collection when nothing matches. A null emailAddr throws NullPointerException once any
	 * certificate is cached.
	 */
	public Collection<X509Certificate> getEncryptionCertificates(
			String emailAddr) {

		Collection<X509Certificate> certificates = new ArrayList();
		Collection<X509Certificate> certs = this.getEncryptionCertificates();
		if (certs == null) {
			return null;
		}

		String email;
		for (X509Certificate x509Certificate : certs) {

			email = CertAnalyzer.getEmailAddress(x509Certificate);
			if (emailAddr.equalsIgnoreCase(email)) {
				certificates.add(x509Certificate);
			}
		}

		return (certificates == null || certificates.isEmpty()) ? null
				: certificates;
	}

	public Collection<X509Certificate> getEncryptionCertificates() {

		// values() is a live view of the map, so callers see later renewals.
		Collection<X509Certificate> encryptionCertificates = this.certsEnc
				.values();

		return (encryptionCertificates == null || encryptionCertificates
				.isEmpty()) ? null : encryptionCertificates;
	}

	/**
	 * Only certificates that match the email and also have a cached signing key are returned.
	 */
	public Collection<X509Certificate> getSigningCertificates(String emailAddr)
			throws PKIException {

		Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();
		Collection<X509Certificate> signingCertificates = this
				.getSignCertificates();
		if (signingCertificates == null) {
			return null;
		}

		for (X509Certificate x509Certificate : signingCertificates) {

			// Check for the existence of a private key
			IssuerSerialNumber entryKey = new IssuerSerialNumber(
					x509Certificate.getIssuerX500Principal().getName(),
					x509Certificate.getSerialNumber());

			String email = CertAnalyzer.getEmailAddress(x509Certificate);

			if (emailAddr.equalsIgnoreCase(email)
					&& this.signingKeys.containsKey(entryKey)) {
				certificates.add(x509Certificate);
			}

		}
		return certificates.isEmpty() ? null : certificates;
	}

	/**
	 * Unlike the public methods, this returns all signing certificates, including those without a
	 * private key.
	 */
	private Collection<X509Certificate> getSignCertificates() {

		return (this.certsSign == null || this.certsSign.isEmpty()) ? null
				: this.certsSign.values();

	}

	public Collection<X509Certificate> getSigningCertificates()
			throws PKIException {

		Collection<X509Certificate> certificates = new ArrayList();
		Collection<X509Certificate> signingCertificates = this
				.getSignCertificates();
		if (signingCertificates == null) {
			return null;
		}
		for (X509Certificate x509Certificate : signingCertificates) {

			IssuerSerialNumber entryKey = new IssuerSerialNumber(
					x509Certificate.getIssuerX500Principal().getName(),
					x509Certificate.getSerialNumber());
			// Check for the existence of a private key
			if (this.signingKeys.containsKey(entryKey)) {
				certificates.add(x509Certificate);
			}
		}

		return certificates.isEmpty() ? null : certificates;
	}

	/**
	 * Succeeds only when exactly one signing certificate has a key; for example two keyed signing
	 * certificates throw "More then one", and zero throw "NO signing key pair". Each check
	 * rebuilds the list through getSigningCertificates.
	 */
	public X509Certificate getDefaultSigningCertificate() throws PKIException {

		X509Certificate result = null;
		if (this.getSigningCertificates() == null
				|| (this.getSigningCertificates()).isEmpty()) {
			throw new PKIException("NO signing key pair in store");
		} else if ((this.getSigningCertificates()).size() == 1) {
			Iterator itr = this.getSigningCertificates().iterator();
			while (itr.hasNext()) {
				result = (X509Certificate) itr.next();
			}
		} else {
			throw new PKIException(
					"More then one signing key pair in Key store");
		}
		return result;
	}

	/**
	 * The empty check comes before the null check, so an empty key map throws even when
	 * signingCert is null; an unknown certificate yields null from the overload below.
	 */
	public PrivateKey getSigningKey(X509Certificate signingCert)
			throws PKIException {
		if (this.signingKeys.isEmpty()) {
			throw new PKIException("No Signing Key in Key store");
		} else if (signingCert == null) {
			throw new PKIException("No cert passed to method");
		}
		IssuerSerialNumber entryKey = new IssuerSerialNumber(signingCert
				.getIssuerX500Principal().getName(),
				signingCert.getSerialNumber());
		return getSigningKey(entryKey);
	}

	public PrivateKey getSigningKey(IssuerSerialNumber entryKey)
			throws PKIException {
		if (this.signingKeys == null || this.signingKeys.isEmpty()) {
			throw new PKIException("No signing key in key store");
		}
		// Returns null when entryKey has no key, even though other keys exist.
		return this.signingKeys.get(entryKey);
	}

	public PrivateKey getDecryptionKey(IssuerSerialNumber entryKey)
			throws PKIException {
		// Throws when no decryption key is cached at all; an unmatched entryKey returns null.
		if (this.decryptionKeyEntries.isEmpty()
				|| this.decryptionKeyEntries == null) {
			throw new PKIException("No decryption key in key store");
		} else {
			return this.decryptionKeyEntries.get(entryKey);
		}
	}

	public Collection<X509Certificate> getCaCerts() throws PKIException {
		if (this.cacerts == null || this.cacerts.isEmpty()) {
			throw new PKIException(
					"No Certificate Authority certificates in KeyStore");
		} else {
			// Returns a live view of the Hashtable, not a copy.
			return this.cacerts.values();
		}
	}

	public boolean isOnlyOneSigningCert() throws PKIException {
		return (this.getSigningCertificates() != null
				&& (this.getSigningCertificates()).size() == 1) ? true : false;
	}

	/**
	 * Root CA certificates fall into nonCACerts, where only encryption or signing certificates
	 * lead to any change. Every failure is logged as a warning and none reaches the caller.
	 */
	@SuppressWarnings("unchecked")
	public void renewCertificates(Collection<X509Certificate> certs) {
		try {

			Collection<X509Certificate> caCerts = new ArrayList();
			Collection<X509Certificate> nonCACerts = new ArrayList();

			if (certs == null) {
				return;
			} else {
				for (X509Certificate cert : certs) {

					if (CertAnalyzer.isCertAuthority(cert)
							&& !CertAnalyzer.isRootCA(cert)) {
						caCerts.add(cert);
					} else {
						nonCACerts.add(cert);
					}
				}

				// CA certificates are handled first so that renewCache can find a newly added
				// issuing CA in cacerts when it builds a chain.
				synchronized (caCerts) {
					this.renewCAcerts(caCerts);
				}

				synchronized (nonCACerts) {
					this.renewNonCACerts(nonCACerts);
				}
			}
		} catch (Exception e) {
			logger.warn("Unable to add certificate to keystore: ", e);
		}
	}

	/**
	 * Matches on the subject key identifier as hex and returns the first match in map order, or
	 * null; used for signing certificates.
	 */
	private X509Certificate checkForExistingCertificate(X509Certificate cert,
			HashMap<IssuerSerialNumber, X509Certificate> certHash) {
		X509Certificate certificate = null;

		String ski = CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert));
		for (X509Certificate x509Certificate : certHash.values()) {
			if (CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(x509Certificate))
					.equals(ski)) {
				certificate = x509Certificate;
				break;
			}
		}
		return certificate;
	}

	/**
	 * Matches on the subject name and returns the first match in map order, or null; used for
	 * encryption certificates.
	 */
	private X509Certificate checkForExistingCertificate(
			X500Principal principal,
			HashMap<IssuerSerialNumber, X509Certificate> certHash) {
		X509Certificate certificate = null;

		for (X509Certificate x509Certificate : certHash.values()) {
			if (principal.equals(x509Certificate.getSubjectX500Principal())) {
				certificate = x509Certificate;
				break;
			}
		}
		return certificate;
	}

	/**
	 * The whole store overwrites the file at keyStorePath; errors are logged and thrown.
	 */
	private synchronized void saveKeyStore() throws PKIException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(this.keyStorePath);
			this.keyStore.store(fos, this.keyStorePassword);
		} catch (Exception e) {
			logger.warn("Error while writing to keystore: ", e);
			throw new PKIException("Error while writing to keystore: ", e);
		} finally {
			try {
				// If the FileOutputStream could not be opened, fos is null here and the resulting
				// exception is only logged.
				fos.close();
			} catch (Exception e) {
				logger.warn("Unable to close keystore: ", e);
			}
		}

	}

	/**
	 * Returns the first cached CA certificate whose subject equals caSubjectName, or null when
	 * none is cached.
	 */
	private X509Certificate getCACertFromKeyStore(X500Principal caSubjectName) {

		Collection<X509Certificate> caCerts = cacerts.values();

		for (X509Certificate x509Certificate : caCerts) {

			if (x509Certificate.getSubjectX500Principal().equals(caSubjectName)) {
				return x509Certificate;
			}

		}

		return null;
	}

	private PrivateKey getMatchingPrivateKeyInKeyStore(X509Certificate storedCert,
			X509Certificate renewedCert,
			HashMap<IssuerSerialNumber, PrivateKey> privateKeys) {

		// Every path that is not a proven match ends in null, including a key that cannot be read
		// as an RSA CRT key, because the catch below logs the failure and goes on.
		PrivateKey key = null;
		try {
			TrustManager tm = TrustManager.getInstance(this);
			IssuerSerialNumber issuerSerialNumber = new IssuerSerialNumber(storedCert
					.getIssuerX500Principal().getName(), storedCert.getSerialNumber());
			// The key is looked up under the stored certificate's issuer and serial, because the
			// renewed certificate has no cache entry yet.
			key = privateKeys.get(issuerSerialNumber);

			if (key == null) {

				return key;
			}

			// The key is not reused when renewedCert's signature algorithm OID is outside the trusted
			// RSA and SHA set.
			if (!tm.getTrustedRSAandSHAAlgorithmOid().containsValue(
					renewedCert.getSigAlgOID())) {
				return null;
			}

			KeyFactory kf = KeyFactory.getInstance("RSA");
			// Throws for a key that has no CRT form; the catch below turns that into a null
			// result.
			RSAPrivateCrtKeySpec privKeySpec = kf.getKeySpec(key,
					RSAPrivateCrtKeySpec.class);

			BigInteger modulus = privKeySpec.getModulus();
			// A public key that is not RSA throws ClassCastException here, which the Throwable
			// catch also absorbs.
			BigInteger renewedModulus = ((RSAPublicKey) renewedCert.getPublicKey())
					.getModulus();
			if (modulus != null && renewedModulus != null) {

				// The key is returned only when its RSA modulus equals the modulus of renewedCert's
				// public key, which shows both belong to one key pair.
				if (modulus.equals(renewedModulus)) {
					return key;
				}

			}

		} catch (Throwable e) {
			logger.warn("Unable to match the private key of the renewed certificate: ", e);
		}

		return null;

	}

	/**
	 * Stores the renewed certificate with a reused key under a three-certificate chain, writes the
	 * file, reloads it and then updates the caches. When no key matches, it can add an encryption
	 * certificate as a trusted entry instead.
	 */
	private void renewCache(IssuerSerialNumber issuerSerialNumber,
			X509Certificate cert, X509Certificate oldCert,
			HashMap<IssuerSerialNumber, X509Certificate> list,
			HashMap<IssuerSerialNumber, PrivateKey> privateKeys) {

		try {

			String alias = CertAnalyzer.genAliasofCertforKeyStore(cert);
			PrivateKey key = getMatchingPrivateKeyInKeyStore(oldCert, cert,
					privateKeys);
			if (key != null) {

				X509Certificate intermediateCACert = getCACertFromKeyStore(cert
						.getIssuerX500Principal());
				// If the issuing CA is not cached, intermediateCACert is null and this call
				// throws, which the outer catch logs.
				X509Certificate rootCACert = getCACertFromKeyStore(intermediateCACert
						.getIssuerX500Principal());

				// The chain is ordered leaf, issuing CA, then that CA's issuer.
				X509Certificate[] chain = { cert, intermediateCACert,
						rootCACert };

				// A renewed signing cert replaces the old key entry, so one signing key pair stays;
				// an old decryption key entry stays for the messages sent to its cert.
				if (list == this.certsSign) {
					this.getKeyStore().deleteEntry(this.getKeyStore().getCertificateAlias(oldCert));
				}
				this.getKeyStore().setKeyEntry(alias, key, this.keyStorePassword,
						chain);

				try {
					saveKeyStore();
					// The reload does not clear the caches, so the old signing certificate stays
					// cached until it is removed just below.
					loadKeyStore();
					synchronized (list) {
						if (list == this.certsSign) {
							// Removes one mapping whose value equals oldCert through the live
							// values view.
							list.values().remove(oldCert);
						}
						list.put(issuerSerialNumber, cert);
					}
					synchronized (privateKeys) {
						privateKeys.put(issuerSerialNumber, key);
					}
				} catch (PKIException e) {
					logger.error("cannot save to "
							+ "personal Certificate to  keyStore"
							+ "  aborting udpating cache" + e.getMessage());
				}
			} else if (CertAnalyzer.isEncryptionCert(cert)
					&& !(this.certsEnc.containsValue(cert))) {

				this.keyStore.setCertificateEntry(alias, cert);

				try {
					saveKeyStore();
					synchronized (this.certsEnc) {
						this.certsEnc.put(issuerSerialNumber, cert);
					}
				} catch (PKIException e) {
					logger.error("cannot save to DHS policy cert to  keyStore"
							+ "  aborting udpating cache" + e.getMessage());
				}
			}
		} catch (Exception e) {
			logger.error("cannot save to DHS policy cert to  keyStore"
					+ "  aborting udpating cache" + e.getMessage());
		}
	}

	public X509Certificate getEncryptionCertificate(
			IssuerSerialNumber issuerSerialNumber) {
		// Returns null when no encryption certificate has that issuer and serial.
		return this.certsEnc.get(issuerSerialNumber);
	}

	/**
	 * Each certificate added triggers its own write of the whole store file.
	 */
	private void renewCAcerts(Collection<X509Certificate> cacertCollection) {

		try {
			String alias = null;
			TrustManager tm = TrustManager.getInstance(this);

			if (cacertCollection != null && !cacertCollection.isEmpty()) {
				for (X509Certificate cert : cacertCollection) {
					if (!CertAnalyzer.isRootCA(cert)
							&& CertAnalyzer.isCertAuthority(cert)) {

						if (tm.isTrusted(cert)) {

							if (this.cacerts.containsValue(cert)) {
								logger.debug("cacert already in key store");
								continue;
							}

							alias = CertAnalyzer.genAliasofCertforKeyStore(cert);
							IssuerSerialNumber issuerSerialNumber = new IssuerSerialNumber(
									cert.getIssuerX500Principal().getName(),
									cert.getSerialNumber());
							// The entry is set in memory before saving, so if saving fails it
							// remains in the KeyStore object while the cache is left without it.
							this.keyStore.setCertificateEntry(alias, cert);
							try {
								saveKeyStore();
								synchronized (this.cacerts) {
									this.cacerts.put(issuerSerialNumber, cert);
								}
							} catch (PKIException e) {
								logger.error("cannot save to "
										+ "cacert to key store,  so aborting udpating cache "
										+ e.getMessage());
							}
						}
					}
				}
			} else {
				logger.debug("No ca certs pass in");
			}
		} catch (Exception e) {
			logger.error("Error in renewing CA certs" + e.getMessage());
		}
	}

	public X509Certificate getSigningCertificate(
			IssuerSerialNumber issuerSerialNumber) {
		// Returns a certificate only when a signing key is cached for it, and null otherwise.
		if (this.signingKeys.containsKey(issuerSerialNumber)) {
			return this.certsSign.get(issuerSerialNumber);
		}
		return null;
	}

	/**
	 * For encryption, a certificate whose subject is not yet cached is added, and a newer one for
	 * a cached subject goes to renewCache. For signing, only a newer certificate with the same
	 * subject key identifier as a cached one is renewed; new signing subjects are never added.
	 */
	private void renewNonCACerts(Collection<X509Certificate> nonCACertCollection) {
		try {

			TrustManager tm = TrustManager.getInstance(this);
			X509Certificate existingCert = null;

			IssuerSerialNumber issuerSerialNumber = null;

			if (nonCACertCollection.isEmpty() || nonCACertCollection == null) {
				return;
			}

			for (X509Certificate cert : nonCACertCollection) {

				issuerSerialNumber = new IssuerSerialNumber(cert
						.getIssuerX500Principal().getName(),
						cert.getSerialNumber());

				// A certificate already cached in either map is skipped entirely; containsValue
				// scans every value.
				if (!(this.certsEnc.containsValue(cert))
						&& !(this.certsSign.containsValue(cert))) {

					if (CertAnalyzer.isEncryptionCert(cert)
							&& tm.isTrusted(cert)) {

						existingCert = checkForExistingCertificate(
								cert.getSubjectX500Principal(), this.certsEnc);
						if (existingCert == null) {
							String alias = CertAnalyzer
									.genAliasofCertforKeyStore(cert);
							if (!(this.certsEnc.containsValue(cert))) {
								this.keyStore.setCertificateEntry(alias, cert);
								try {
									saveKeyStore();
									synchronized (this.certsEnc) {
										this.certsEnc.put(issuerSerialNumber,
												cert);
									}
								} catch (PKIException e) {
									logger.error("cannot save to "
											+ "DHS policy cert to  keyStore"
											+ "  aborting udpating cache"
											+ e.getMessage());
								}

							}
						} else if (CertAnalyzer.isNewer(existingCert,
								cert)) {
							renewCache(issuerSerialNumber, cert, existingCert,
									this.certsEnc,
									this.decryptionKeyEntries);
						}
					}

					// Certificates for which tm.isDHSCertPolicy is true are not handled as signing
					// certificates.
					if (CertAnalyzer.isSigningCert(cert)
							&& tm.isTrusted(cert) && !tm.isDHSCertPolicy(cert)) {

						existingCert = checkForExistingCertificate(cert,
								this.certsSign);

						// The argument order is existing first, renewed second, as in the
						// encryption branch.
						if (existingCert != null
								&& CertAnalyzer.isNewer(existingCert,
										cert)) {
							renewCache(issuerSerialNumber, cert, existingCert,
									this.certsSign, this.signingKeys);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("cannot renew NonCACerts" + " in "
					+ this.getClass().getName() + " method " + "renewNonCACerts"
					+ ":" + e.getMessage());
		}
	}

}
