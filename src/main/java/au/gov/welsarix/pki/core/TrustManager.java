package au.gov.welsarix.pki.core;

import au.gov.welsarix.pki.exceptions.PKIException;
import au.gov.welsarix.pki.utils.CertAnalyzer;

import java.io.InputStream;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible and will satisfy the criteria below:
 * - Determines whether or not the certificate (being associated with the message)
 * can be trusted by providing a set of criteria.
 * 
 * A certificate is not trusted when:
 * 1. The certificate is not on time (has expired or not yet valid)
 * 2. The trust path of the certificate does not lead to a trusted Root CA
 * 3. The digital signature algorithm used is not on the trusted list
 * 4. The keys have been generated with a key length less than what is currently
 * deemed trustable
 */
public class TrustManager {
	private static TrustManager trustManager;
	
	/**
	 * The name of the configuration file that should be present in the resources
	 * folder.
	 */
	public static final String CONFIG_FILE = "TrustManager_Config.xml";
	public static final String BC_PROVIDER_NAME = "BC";
	private KeyManager keyMgr;
	private XMLConfigReader xmlConfigReader;
	//Trusted root CA repository hashMap<subjectKeyIdentifier, certificates>
	private HashMap<String, X509Certificate> rootCA;
	//Trusted Intermediate CA repository HashMap<subjectKeyIdentifier, certificates>
	private volatile HashMap<String, X509Certificate> intermediateCA;
	//Trusted Intermediate Public Key repository HashMap<subject Key Identifier, public keys>
	private volatile HashMap<String, PublicKey> trustedCA;
	
	private Logger logger = Logger.getLogger(this.getClass());

	//Certification Policies details
	private HashMap<String, String> dhsCertificatePolicies;
	
	//Trusted Algorithms details
	private HashMap<String, String> trustedDigestAlgorithmOid;
	private HashMap<String, String> trustedAsymmetricEncryptAlgorithmOid;
	private HashMap<String, String> trustedSymetricEncryptAlgorithmOid;
	private HashMap<String, String> trustedRSAandSHAAlgorithmOid;

	//Algorithm details
	private int rsakeyLength;
	
	private String signingAlgorithm;
	private String providerName;
	private Provider provider;
	private String providerClass;

	private String trustedSymetricEncAlgorithmName;
	private String trustedSymetricEncAlgorithmOid;
	private String trustedAsymetricEncAlgorithmName;
	private String trustedAsymetricEncAlgorithmOid;

	/**
	 * Private constructor, called by the static getInstance method
	 * 
	 * @param manager
	 *            A reference to the KeyManager
	 * @throws PKIException
	 */
	private TrustManager(KeyManager manager) throws PKIException {
		initialise(manager);
	}

	/**
	 * Get an instance of the TrustManager. Will trigger the creating of the
	 * instance if it does not already exist.
	 * 
	 * @param manager
	 *            The key manager
	 * @return The TrustManager
	 * @throws PKIException
	 */
	public static synchronized TrustManager getInstance(KeyManager manager) throws PKIException {
		// Only the first call builds the instance. Later calls ignore the manager argument. If
		// construction throws, the field stays null, so the next call tries again.
		if (trustManager == null) {
			trustManager = new TrustManager(manager);
		}
		return trustManager;
	}

	/**
	 * Called by the class constructor. Sets up the chain of trust and
	 * populates the instance with data from the xml configuration file.
	 * 
	 * @param keyMgr
	 *            The key manager
	 * @throws PKIException
	 */
	private void initialise(KeyManager keyMgr) throws PKIException {
		this.keyMgr = keyMgr;
		//Objects for raw data
		rootCA = new HashMap<String, X509Certificate>();
		intermediateCA = new HashMap<String, X509Certificate>();
		trustedCA = new HashMap<String, PublicKey>();

		dhsCertificatePolicies = new HashMap<String, String>();
		trustedDigestAlgorithmOid = new HashMap<String, String>();
		trustedAsymmetricEncryptAlgorithmOid = new HashMap<String, String>();
		trustedRSAandSHAAlgorithmOid = new HashMap<String, String>();
		trustedSymetricEncryptAlgorithmOid = new HashMap<String, String>();
		
		setupChainOfTrustForKeyStore(); //Throws PKIException if no trust CA found in key store
		
		// Starts at 0, meaning no minimum, until an RSA entry in the configuration supplies a
		// keyLength.
		rsakeyLength = 0;
		
		//Read configuration for approved algorithms, policies
		InputStream stream = null;
		try {
			// A missing resource gives a null stream, and that failure is reported as a
			// PKIException.
			stream = TrustManager.class.getClassLoader().getResourceAsStream(
					CONFIG_FILE);
			xmlConfigReader = new XMLConfigReader(stream);
			stream.close();
		} catch (Exception e) {
			try { stream.close(); } catch (Exception closeError) { }
			throw new PKIException(e);
		}
		// This must run before setProvider, which reads the provider class this call stores. If no
		// provider is configured the class name is null and the failure surfaces as the
		// PKIException below.
		xmlConfigReader.configProvdier();
		try {
			//Set the provider class given in the configuration
			setProvider(getProviderClass());
		} catch (Exception e) {
			logger.debug("Cannot set provider class" + e.getMessage());
			// Only the cause is passed on, so the message text above appears only in the debug
			// log.
			throw new PKIException("Cannot set provider class", e.getCause());
		}
		// Runs only after the provider is registered. Each section it reads must appear exactly
		// once in the file.
		xmlConfigReader.configTrustManger();
	}

	/**
	 * Classify the CA certificates of the keystore into root and intermediate
	 * CAs and trust the intermediate CAs issued by a root CA.
	 * 
	 * @throws PKIException
	 */
	private void setupChainOfTrustForKeyStore() throws PKIException {
		// Get the list of CA's certificates from the Key store and
		//classify the certificates
		for (X509Certificate cert : keyMgr.getCaCerts()) {
			// Certificates are keyed by the hex subject key identifier, so a later certificate
			// with the same identifier replaces an earlier one.
			if (CertAnalyzer.isRootCA(cert)) {
				// Get the subject key identifier from the certificate.
				String key = CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert));
				rootCA.put(key, cert);
			} else {
				// Get the subject key identifier from the certificate.
				String key = CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert));
				intermediateCA.put(key, cert);
			}
		}
		// Only one level of chaining is built. An intermediate enters trustedCA only if its
		// authority key identifier names a stored root and isIssuingCert accepts it. Intermediates
		// signed by other intermediates stay untrusted but remain in intermediateCA.
		for (X509Certificate cert : intermediateCA.values()) {
			/*
			 * Check to see if the intermediate certificate has a valid root
			 * certificate
			 */
			String key = CertAnalyzer.bytesToHex(CertAnalyzer.getAKI(cert));
			if (rootCA.containsKey(key)) {
				X509Certificate issuerCert = rootCA.get(key);
				if (isIssuingCert(cert, issuerCert)) {
					// If there is a valid root, add it to the trusted list
					key = CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert));
					trustedCA.put(key, cert.getPublicKey());
				}
			} else {
				logger.error("No issuer for "
						+ cert.getSubjectDN().getName()
						+ " the chain of trust");
			}
		}
		// Startup fails unless at least one intermediate chains to a root in the key store.
		if (trustedCA == null || trustedCA.isEmpty()) {
			throw new PKIException(
					"no Trusted CA please check there is a valid chain of trust");
		}
	}
	
	/**
	 * Checks whether the certificate can be trusted
	 * 
	 * @param certificate
	 * @return True if the certificate is trusted
	 */
	public boolean isTrusted(X509Certificate certificate){
		//A CA certificate must be trusted by the key store
		if (CertAnalyzer.isCertAuthority(certificate) ) {
			if ( isCATrustedbyStore(certificate) ) {
				return true;
			}
			return false;
		}
		//Terminal cert
		String key = CertAnalyzer.bytesToHex(CertAnalyzer.getAKI(certificate));
		if (!CertAnalyzer.isCurrent(certificate)) {
			// Non current certificates will fail
			return false;
		}
		// Check that is was issued by the trusted parties
		Date date = certificate.getNotBefore();
		// Only certificates whose authority key identifier matches a stored intermediate can pass.
		// An end-entity certificate issued directly by a root is always rejected here, because
		// roots are kept in a separate map.
		if ( !intermediateCA.containsKey(key) ) {
			return false;
		}
		// The subject's notBefore must fall inside the issuing intermediate's validity window. The
		// subject's own current validity was already checked above.
		if (date.before(intermediateCA.get(key).getNotBefore())
				|| date.after(intermediateCA.get(key).getNotAfter())) {
			return false;
		}
		//Check Key Length
		if(CertAnalyzer.getRSAKeyLength(certificate) < getRsakeyLength()){
			return false;
		}
		//Check signature algorithm is approved
		if(!getTrustedRSAandSHAAlgorithmOid().containsValue(certificate.getSigAlgOID())){
			return false;
		}
		// You are now a trusted party
		if (trustedCA.containsKey(key)) {
			try {
				certificate.verify(trustedCA.get(key));
			} catch (Throwable e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Is X509Certificate1 issued by X509Certificate 2
	 * 
	 * @param cert1
	 *            Certificate to check is issued
	 * @param cert2
	 *            Issuing Certificate?
	 * @return True if cert1 was issued by cert2
	 */
	private boolean isIssuingCert(X509Certificate cert1, X509Certificate cert2) {
		// Make sure subjectDN of cert2 is the issuerDN of cert1
		if (!cert1.getIssuerX500Principal().equals(
				cert2.getSubjectX500Principal())) {
			return false;
		}

		Date date = cert1.getNotBefore();
		// Check that is was issued by the trusted parties
		if (date.before(cert2.getNotBefore()) || date.after(cert2.getNotAfter())) {
			return false;
		}

		// Check if cert1 is issued by cert2
		byte[] aki = CertAnalyzer.getAKI(cert1);
		byte[] ski = CertAnalyzer.getSKI(cert2);
		// The identifier comparison is skipped when either extension is absent, so the signature
		// check below decides the result.
		if (aki != null && ski != null) {
			if (!Arrays.equals(aki, ski)) {
				return false;
			}
		}
		try {
			cert1.verify(cert2.getPublicKey());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Checks to see if the certificate is a DHS certificate, it checks for the
	 * MCA certificate policy from the configuration
	 * 
	 * @param cert
	 * @return True if the policy id starts with the MCA policy
	 */
	public boolean isDHSCertPolicy(X509Certificate cert) {
		String policyOid = dhsCertificatePolicies.get("MCA");
		if (CertAnalyzer.getPolicyID(cert).startsWith(policyOid)) {
			return true;
		}
		return false;
	}
	/**
	 * Checks to see if the certificate is a DHS certificate, it checks for any
	 * of the certificate policies from the configuration
	 * 
	 * @param cert
	 * @return True if the policy id starts with one of the policies
	 */
	public boolean isDHSCertPolicies(X509Certificate cert) {
		String policyId = CertAnalyzer.getPolicyID(cert);
		//See If The Policy Id meet any of the one the DHS is requesting 
		for (String oid : dhsCertificatePolicies.values()) {
			if (policyId.startsWith(oid)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Is the cert in the trusted root CA list
	 * 
	 * @param cert
	 * @return True if the certificate is in the trusted root CA list
	 */
	private boolean isTrustedRootCA(X509Certificate cert) {
		try {
			String key = CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert));
			// The presented certificate must equal the stored one, not merely share its key
			// identifier. It must then verify with its own key and be valid at this moment.
			if (!rootCA.containsKey(key) || !rootCA.get(key).equals(cert)) {
				return false;
			}
			// Go the one better an varify the root CA while we are at it.
			cert.verify(cert.getPublicKey());
			cert.checkValidity();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Check to see if the Certificate authority that issued the certificate is
	 * in the list of known/ trusted certificate authorities.
	 * 
	 * For root cert authorities they must be in the keystore and signed the cert
	 * exactly as saved in the key store. For none root providers they must also
	 * be in the key store and the signing cert must be the root cert in the key
	 * store.
	 * 
	 * @param cert
	 *            The certificate being checked
	 * @return True if the certificate is issued by a trusted CA
	 */
	private boolean isCATrustedbyStore(X509Certificate cert) {
		if (CertAnalyzer.isCertAuthority(cert)) {
			// A CA is accepted in three ways: it is a stored root, it is byte-equal to a stored
			// intermediate that chains to a stored root and is currently valid, or it is signed by
			// a stored root and currently valid.
			if (isTrustedRootCA(cert)) {
				return true;
			}
			X509Certificate storedIntermediate = intermediateCA.get(CertAnalyzer
					.bytesToHex(CertAnalyzer.getSKI(cert)));
			if (storedIntermediate != null && storedIntermediate.equals(cert)
					&& trustedCA.containsKey(CertAnalyzer.bytesToHex(CertAnalyzer.getSKI(cert)))
					&& CertAnalyzer.isCurrent(cert)) {
				return true;
			}
			if (rootCA.containsKey(CertAnalyzer.bytesToHex(CertAnalyzer
					.getAKI(cert)))) {
				try {
					cert.verify(
							rootCA.get(
									CertAnalyzer.bytesToHex(CertAnalyzer.getAKI(cert))
											).getPublicKey());
					cert.checkValidity();
					return true;
				} catch (Throwable e) {
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Private setter for the Policy
	 * @param key
	 * @param value
	 */
	private void addPolicy(String key, String value) {
		dhsCertificatePolicies.put(key, value);

	}
	/**
	 * Private setter for the DigestAlgorithm
	 * @param key
	 * @param value
	 */
	private void addDigestAlgorithm(String key, String value) {
		trustedDigestAlgorithmOid.put(key, value);

	}
	/**
	 * Private setter for the EncryptAlgorithm
	 * @param key
	 * @param value
	 */
	private void addEncryptAlgorithm(String key, String value) {
		trustedAsymmetricEncryptAlgorithmOid.put(key, value);

	}
	/**
	 * Private setter for the RSAandSHAAlgorithm
	 * @param key
	 * @param value
	 */
	private void addRSAandSHAAlgorithm(String key, String value) {
		trustedRSAandSHAAlgorithmOid.put(key, value);
	}
	/**
	 * Returns the length of the RSA keys as defined in the config file
	 * @return rsakeyLength
	 */
	public int getRsakeyLength() {
		return rsakeyLength;
	}
	/**
	 * Private setter for the rsa key length based on config file
	 * @param rsakeyLength
	 */
	private void setRsakeyLength(String rsakeyLength) {
		this.rsakeyLength = Integer.parseInt(rsakeyLength);
	}
	/**
	 * Gets the Certificate Policies the DHS is requesting 
	 * @return dhsCertificatePolicies
	 */
	public HashMap<String, String> getDhsCertificatePolicy() {
		return dhsCertificatePolicies;
	}
	/**
	 * Gets the Trusted Digest Algorithms the DHS is requesting 
	 * @return trustedDigestAlgorithmOid
	 */
	public HashMap<String, String> getTrustedDigestAlgorithmOid() {
		return trustedDigestAlgorithmOid;
	}
	/**
	 * Gets the Trusted Asymmetric Encrypt Algorithms the DHS is requesting 
	 * @return trustedAsymmetricEncryptAlgorithmOid
	 */
	public HashMap<String, String> getTrustedAsymmetricEncryptAlgorithmOid() {
		return trustedAsymmetricEncryptAlgorithmOid;
	}
	/**
	 * Gets the Trusted RSA and SHA Algorithms Oid the DHS is requesting 
	 * @return trustedRSAandSHAAlgorithmOid
	 */
	public HashMap<String, String> getTrustedRSAandSHAAlgorithmOid() {
		return trustedRSAandSHAAlgorithmOid;
	}
	/**
	 * Returns the signing algorithm as defined in the configuration
	 * @return signingAlgorithm
	 */
	public String getSigningAlgorithm() {
		return signingAlgorithm;
	}
	/**
	 * Private setter for the signing algorithm from the config file
	 * @param signingAlgorithm
	 */
	private void setSigningAlgorithm(String signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}

	/**
	 * Returns the Symmetric Encryption Algorithm name from the config file
	 * @return trustedSymetricEncAlgorithmName
	 */
	public String getTrustedSymetricEncAlgorithmName() {
		return trustedSymetricEncAlgorithmName;
	}
	/**
	 * Private setter for the Symmetric Encryption algorithm name
	 * @param trustedSymetricEncAlgorithmName
	 */
	private void setTrustedSymetricEncAlgorithmName(
			String trustedSymetricEncAlgorithmName) {
		this.trustedSymetricEncAlgorithmName = trustedSymetricEncAlgorithmName;
	}
	/**
	 * Returns the Symmetric Encryption Algorithm OID from the config file
	 * @return trustedSymetricEncAlgorithmOid
	 */
	public String getTrustedSymetricEncAlgorithmOid() {
		return trustedSymetricEncAlgorithmOid;
	}
	/**
	 * Private setter for the Symmetric Encryption algorithm Oid
	 * @param trustedSymetricEncAlgorithmOid
	 */
	private void setTrustedSymetricEncAlgorithmOid(
			String trustedSymetricEncAlgorithmOid) {
		this.trustedSymetricEncAlgorithmOid = trustedSymetricEncAlgorithmOid;
	}
	/**
	 * Returns the Asymmetric Encryption Algorithm name from the config file
	 * @return trustedAsymetricEncAlgorithmName
	 */
	public String getTrustedAsymetricEncAlgorithmName() {
		return trustedAsymetricEncAlgorithmName;
	}
	/**
	 * Private setter for the Asymmetric Encryption algorithm name
	 * @param trustedAsymetricEncAlgorithmName
	 */
	private void setTrustedAsymetricEncAlgorithmName(
			String trustedAsymetricEncAlgorithmName) {
		this.trustedAsymetricEncAlgorithmName = trustedAsymetricEncAlgorithmName;
	}
	/**
	 * Returns the Asymmetric Encryption Algorithm OID from the config file
	 * @return trustedAsymetricEncAlgorithmOid
	 */
	public String getTrustedAsymetricEncAlgorithmOid() {
		return trustedAsymetricEncAlgorithmOid;
	}
	/**
	 * Private setter for the Asymmetric Encryption algorithm Oid
	 * @param trustedAsymetricEncAlgorithmOid
	 */
	private void setTrustedAsymetricEncAlgorithmOid(
			String trustedAsymetricEncAlgorithmOid) {
		this.trustedAsymetricEncAlgorithmOid = trustedAsymetricEncAlgorithmOid;
	}
	/**
	 * Returns the Symmetric Encryption Algorithm OIDs from the config file
	 * @return trustedSymetricEncryptAlgorithmOid
	 */
	public HashMap<String, String> getTrustedSymetricEncryptAlgorithmOid() {
		return trustedSymetricEncryptAlgorithmOid;
	}
	/**
	 * Private setter for the Symmetric Encryption algorithm Oid
	 * @param key
	 * @param value
	 */
	private void addTrustedSymetricEncryptAlgorithmOid(String key, String value) {
		trustedSymetricEncryptAlgorithmOid.put(key, value);
	}
	
	public String getProviderName() {
		return providerName;
	}
	/**
	 * Private setter for the Provider Name
	 * @param providerName
	 */
	private void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	/**
	 * Returns the security Provider set from the configuration file
	 * @return provider
	 */
	public Provider getProvider() {
		return provider;
	}
	/**
	 * Returns the Provider Class from the configuration file
	 * @return providerClass
	 */
	public String getProviderClass() {
		return providerClass;
	}
	/**
	 * Private setter for the Provider Class 
	 * @param providerClass
	 */
	private void setProviderClass(String providerClass) {
		this.providerClass = providerClass;
	}
	/**
	 * Creates the Provider from its class name and registers it
	 * @param className
	 */
	private void setProvider(String className) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		provider = (Provider)Class.forName(className).newInstance();
		// If a provider with the same name is already registered, the registered list is left
		// unchanged.
		Security.addProvider(provider);
	}

	/**
	 * Inner class to read XML configuration file
	 * Used to sets all those private request objects with approved values
	 */
	private class XMLConfigReader {

		private Document document;
		public static final String RSA = "RSA";

		/**
		 * @param is
		 * @throws PKIException
		 */
		XMLConfigReader(InputStream is) throws PKIException {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				document = factory.newDocumentBuilder().parse(is);
			} catch (Exception e) {
				throw new PKIException("Could openXML file ", e);
			}
		}
		/**
		 * Triggers the Setting of all DHS approved objects
		 * @throws PKIException
		 */
		protected void configTrustManger() throws PKIException {
			setTrustedCertficatePolicies();
			setTrustedDigestAlgorithms();
			setTrustedAsymmetricEncryptAlgorithms();
			setTrustedSymmetricEncryptAlgorithm();
			setTrustedRSAAndSHAAlgorithms();
		}
		
		
		/**
		 * Config the Security provider from the XML file
		 * @throws PKIException
		 */
		protected void configProvdier() throws PKIException {
			Element includeElements = getSingleDocElement("TrustedProviders");
			NodeList providersToInclude = includeElements
					.getElementsByTagName("includeProvider");
			int total = providersToInclude.getLength();
			// If several providers are listed, each one overwrites the last, so only the final
			// entry is used.
			for (int i = 0; i < total; i++) {
				Element element = (Element) providersToInclude.item(i);
				String provider = getTagValue(element, "provider");
				String className = getTagValue(element, "class");

				setProviderName(provider);
				setProviderClass(className);
			}
		}
		/**
		 * Call the setter in the parent to set all the Digest Algorithm
		 * from the configuration file
		 * @throws PKIException
		 */
		private void setTrustedDigestAlgorithms() throws PKIException {
			Element includeElements = getSingleDocElement("TrustedDigestAlgorithms");
			NodeList algorithmToInclude = includeElements
					.getElementsByTagName("includeAlgorithm");
			int total = algorithmToInclude.getLength();
			for (int i = 0; i < total; i++) {
				Element element = (Element) algorithmToInclude.item(i);
				String algorithmName = getTagValue(element, "algorithmName");
				String algorithmOid = getTagValue(element, "algorithmOid");

				addDigestAlgorithm(algorithmName, algorithmOid);
			}
		}
		/**
		 * Call the setter in the parent to set all the Asymmetric Encrypt Algorithm
		 * from the configuration file
		 * @throws PKIException
		 */
		private void setTrustedAsymmetricEncryptAlgorithms()
				throws PKIException {
			Element includeElements = getSingleDocElement("TrustedAsymmetricEncryptAlgorithms");
			NodeList algorithmToInclude = includeElements
					.getElementsByTagName("includeAlgorithm");
			int total = algorithmToInclude.getLength();
			for (int i = 0; i < total; i++) {
				Element element = (Element) algorithmToInclude.item(i);
				String algorithmName = getTagValue(element,
						"algorithmName");
				String algorithmOid = getTagValue(element,
						"algorithmOid");
				addEncryptAlgorithm(algorithmName, algorithmOid);
				String keyLength = getTagValue(element, "keyLength");
				// These fields keep only the last listed algorithm, whatever its name.
				setTrustedAsymetricEncAlgorithmName(algorithmName);
				setTrustedAsymetricEncAlgorithmOid(algorithmOid);
				//Use only one algorithm type
				if (keyLength != null && RSA.equalsIgnoreCase(algorithmName)) {
					setRsakeyLength(keyLength);
				}
			}
		}
		/**
		 * Call the setter in the parent to set all the Symmetric Encryption
		 * Algorithm from the configuration file
		 * @throws PKIException
		 */
		private void setTrustedSymmetricEncryptAlgorithm()
				throws PKIException {
			Element includeElements = getSingleDocElement("TrustedSymmetricEncryptionAlgorithms");
			NodeList algorithmToInclude = includeElements
					.getElementsByTagName("includeAlgorithm");
			int total = algorithmToInclude.getLength();
			for (int i = 0; i < total; i++) {
				Element element = (Element) algorithmToInclude.item(i);
				String algorithmName = getTagValue(element,
						"algorithmName");
				String algorithmOid = getTagValue(element,
						"algorithmOid");
				String usedforencrypting = getTagValue(element,
						"usedforencrypting");
				addTrustedSymetricEncryptAlgorithmOid(algorithmName,
						algorithmOid);
				// The last entry flagged "true", ignoring case, becomes the encryption algorithm.
				// If no entry is flagged, the name and OID stay null.
				if (usedforencrypting != null
						&& usedforencrypting.equalsIgnoreCase("true")) {
					setTrustedSymetricEncAlgorithmName(algorithmName);
					setTrustedSymetricEncAlgorithmOid(algorithmOid);
				}
			}
		}
		/**
		 * Call the setter in the parent to set all the RSA and Signing Algorithm
		 * from the configuration file
		 * @throws PKIException
		 */
		private void setTrustedRSAAndSHAAlgorithms() throws PKIException {
			Element includeElements = getSingleDocElement("TrustedRSAAndSHAAlgorithms");
			NodeList algorithmToInclude = includeElements
					.getElementsByTagName("includeAlgorithm");
			int total = algorithmToInclude.getLength();
			for (int i = 0; i < total; i++) {
				Element element = (Element) algorithmToInclude.item(i);
				String algorithmName = getTagValue(element,
						"algorithmName");
				String algorithmOid = getTagValue(element,
						"algorithmOid");
				String usedforSigning = getTagValue(element,
						"usedforSigning");
				addRSAandSHAAlgorithm(algorithmName, algorithmOid);
				// The last entry flagged "true", ignoring case, becomes the signing algorithm. If
				// none is flagged, it stays null.
				if (usedforSigning != null
						&& usedforSigning.equalsIgnoreCase("true")) {
					setSigningAlgorithm(algorithmName);
				}
			}
		}
		/**
		 * Call the setter in the parent to set all the DHS Certification Polices
		 * from the configuration file
		 * @throws PKIException
		 */
		private void setTrustedCertficatePolicies() throws PKIException {
			Element includeElements = getSingleDocElement("TrustedCertficatePolicies");
			NodeList policiesToInclude = includeElements
					.getElementsByTagName("includeCertificatePolicy");
			int total = policiesToInclude.getLength();
			for (int i = 0; i < total; i++) {
				Element element = (Element) policiesToInclude.item(i);
				String policyName = getTagValue(element,
						"certificatePolicyName");
				String policyOid = getTagValue(element,
						"certificatePolicyOid");

				addPolicy(policyName, policyOid);
			}
		}
		/**
		 * Looks through the document and makes sure the Element are unique
		 * @param tag
		 * @return Element
		 * @throws PKIException
		 */
		private Element getSingleDocElement(String tag) throws PKIException {
			NodeList nodes = document.getElementsByTagName(tag);
			// A missing or repeated section is rejected. The count includes matching tags at any
			// depth in the document.
			if (nodes.getLength() != 1) {
				throw new PKIException("One Tag Expected: <" + tag + ">");
			}
			Element element = (Element) nodes.item(0);
			return element;
		}
		/**
		 * Gets the value that was capture from the XML Node
		 * @param element
		 * @return the text of the first text node, or null
		 */
		private String getTagValue(Element element) {
			if (element != null) {
				NodeList childNodes = element.getChildNodes();
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node child = childNodes.item(i);
					
					// Only the first text child is used, and it is returned as stored, surrounding
					// whitespace included. An empty first text node yields null even if later text
					// follows.
					if ( child.getNodeType() == Node.TEXT_NODE ) {
						String val = child.getNodeValue();
						if (val != null && val.length() > 0) {
							return val;
						} else {
							return null;
						}
					}
				}
			}
			return null;
		}
		/**
		 * Gets the value that was capture from the XML Node by TagName
		 * @param element
		 * @param name
		 * @return the text of the first matching element, or null
		 */
		private String getTagValue(Element element, String name) {
			// Takes the first matching descendant at any depth, in document order. A missing tag
			// yields null.
			NodeList nodes = element.getElementsByTagName(name);
			if (nodes != null && nodes.getLength() > 0) {
				return getTagValue((Element) nodes.item(0));
			}
			return null;
		}
	}
}
