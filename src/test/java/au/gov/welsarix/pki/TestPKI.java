package au.gov.welsarix.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Test helper: one chain of trust (a root CA and an issuing CA signed by it), leaf certificates
 * issued by that CA, .jks files holding them, and CMS messages signed outside the client.
 */
public class TestPKI {
	public static final String PASSWORD = "changeit";
	/** The policy OIDs of TrustManager_Config.xml. */
	public static final String MCA = "1.2.36.73665175.1.2.1";
	public static final String ORGANISATION = "1.2.36.73665175.1.2.2";
	public static final String SIGNING_ALGORITHM = "SHA256withRSA";
	public static final long DAY = 24L * 60 * 60 * 1000;
	private static long serial = System.currentTimeMillis();

	public final KeyPair rootKeys = keyPair(2048);
	public final KeyPair caKeys = keyPair(2048);
	public final X509Certificate root;
	public final X509Certificate ca;

	/** A chain named after name: root "CN=name Root" and issuing CA "CN=name CA". */
	public TestPKI(String name) throws Exception {
		root = cert(rootKeys.getPublic(), "CN=" + name + " Root,OU=PKI,O=" + name + ",C=AU", null, rootKeys.getPrivate(), true, KeyUsage.keyCertSign, null, null, -60, 3650, SIGNING_ALGORITHM);
		ca = issuingCA(caKeys.getPublic(), "CN=" + name + " CA,OU=PKI,O=" + name + ",C=AU");
	}

	public static KeyPair keyPair(int bits) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(bits);
		return generator.generateKeyPair();
	}

	/** An issuing CA signed by this chain's root. */
	public X509Certificate issuingCA(PublicKey key, String subject) throws Exception {
		return cert(key, subject, root, rootKeys.getPrivate(), true, KeyUsage.keyCertSign, null, null, -30, 3000, SIGNING_ALGORITHM);
	}

	/** A current leaf of this chain's CA: keyUsage bits, policy and email as given, from 1 day ago for a year. */
	public X509Certificate leaf(PublicKey key, String email, int keyUsage, String policy) throws Exception {
		return leaf(key, email, keyUsage, policy, -1, 365, SIGNING_ALGORITHM);
	}

	/** A leaf of this chain's CA valid from fromDay to toDay, in days from now. */
	public X509Certificate leaf(PublicKey key, String email, int keyUsage, String policy, int fromDay, int toDay, String algorithm) throws Exception {
		return cert(key, "CN=" + email + ",OU=Users,O=Test,C=AU", ca, caKeys.getPrivate(), false, keyUsage, policy, email, fromDay, toDay, algorithm);
	}

	/** A certificate of an RFC 2253 subject, with SKI and AKI; policy and email when not null. */
	public static X509Certificate cert(PublicKey key, String subject, X509Certificate issuer, PrivateKey issuerKey, boolean ca, int keyUsage, String policy, String email, int fromDay, int toDay, String algorithm) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X500Name name = X500Name.getInstance(new X500Principal(subject).getEncoded());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
				BigInteger.valueOf(serial++), new Date(now + fromDay * DAY), new Date(now + toDay * DAY), name, key)
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
				.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage))
				.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key))
				.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer == null ? key : issuer.getPublicKey()));
		if (policy != null) {
			builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		}
		if (email != null) {
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(algorithm).build(issuerKey)));
	}

	/** A new key store holding this chain's root and issuing CA. */
	public KeyStore store() throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setCertificateEntry("root", root);
		store.setCertificateEntry("ca", ca);
		return store;
	}

	/** Adds a key pair entry: the key with its leaf, this CA and the root. */
	public KeyStore add(KeyStore store, PrivateKey key, X509Certificate leaf) throws Exception {
		store.setKeyEntry("key" + store.size(), key, PASSWORD.toCharArray(), new Certificate[] { leaf, ca, root });
		return store;
	}

	public static String save(KeyStore store, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, PASSWORD.toCharArray());
		}
		return file.getPath();
	}

	/** Reads the .jks file back from disk. */
	public static KeyStore load(String path) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(path)) {
			store.load(in, PASSWORD.toCharArray());
		}
		return store;
	}

	/** CMS SignedData signed outside the client, carrying the signer and the extra certificates. */
	public static byte[] signed(byte[] data, PrivateKey key, X509Certificate signer, String algorithm, X509Certificate... extra) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(algorithm).build(key), signer));
		X509Certificate[] certs = Arrays.copyOf(extra, extra.length + 1);
		certs[extra.length] = signer;
		generator.addCertificates(new JcaCertStore(Arrays.asList(certs)));
		return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
	}
}
