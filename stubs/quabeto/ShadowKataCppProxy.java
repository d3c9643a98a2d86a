/*
 * Stand-in for the native library quabeto (see README), which cannot be had: a Robolectric shadow
 * of com.quabeto.Kata$CppProxy, registered in robolectric.properties, computing each native with
 * BouncyCastle, the JDK's AES-GCM and Milagro AMCL (BN254, pairing). Arguments mean what
 * RNKataModule names them; an unknown curve, a point off its curve or a wrong key throws.
 *
 * Formats:
 * - Curve: a name that ECNamedCurveTable knows, or BN254 and its twist BN254G2. Private key or
 *   scalar: big-endian, as long as the order. Point: SEC1, uncompressed unless asked (BN254G2:
 *   Milagro's 128 bytes). Bytes in a string: hex.
 * - AES: key and iv in hex; ciphertext hex(aad) ":" hex(ciphertext and tag). Offline key: a
 *   version byte, then the private key.
 * - ECIES: ephemeral public key, salt length (a byte), salt, 12-byte iv, AES-GCM ciphertext under
 *   SHA-256(shared x, salt).
 * - ECDSA with SHA-256: r then s, each as long as the order.
 * - Proof of work: an 8-byte nonce; SHA-256(data, nonce) starts with the zero bits asked.
 * - Extended key: name length (a byte), curve name, 32-byte chain code, then its proof of work: root
 *   key and a nonce with EX_POW_BITS over (root, chain code). Child i: BIP32's hardened private
 *   child i. ex_generate gives the packed key and `level` children; ex_unpack the root and
 *   `headKey` children.
 * - MPK (Schnorr): a nonce part is [private, public]; the combined nonce is R (sum of setPubnonce),
 *   P (sum of setPubkeys) and the own nonce key k; a part is k + e x, e = SHA-256(R, P, message)
 *   mod n; the signature is R then the sum of parts.
 * - VSSS share: JSON {curve, id, share (hex), commitments (a_j G), of (the share a subshare
 *   splits)}. vsss_generate maps each id of setQuestion to its share (subshares of share `valid`
 *   when above 0); vsss_deal_json deals ids 1 to total; vsss_random_share gives share `total` of a
 *   random secret, vsss_create_share share `total` of d (coefficients hashed from d). Hashes:
 *   SHA-256 of the inputs mod the order.
 * - Search: comma-separated hex points in, their products by the scalar out.
 */
package quabeto;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.milagro.amcl.BN254.BIG;
import org.apache.milagro.amcl.BN254.ECP;
import org.apache.milagro.amcl.BN254.ECP2;
import org.apache.milagro.amcl.BN254.FP12;
import org.apache.milagro.amcl.BN254.PAIR;
import org.apache.milagro.amcl.BN254.ROM;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.HMacDSAKCalculator;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.quabeto.Kata$CppProxy", isInAndroidSdk = false)
public class ShadowKataCppProxy {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int EX_POW_BITS = 8;

  /** A curve's points, encoded; a null point is the generator. */
  private abstract static class Group {
    final String name;
    final BigInteger n;

    Group(String name, BigInteger n) {
      this.name = name;
      this.n = n;
    }

    abstract byte[] mul(byte[] point, BigInteger k, boolean compress);

    abstract byte[] add(byte[] p, byte[] q);

    abstract byte[] hash(byte[] data);

    int len() {
      return (n.bitLength() + 7) / 8;
    }

    byte[] scalar(BigInteger k) {
      return BigIntegers.asUnsignedByteArray(len(), k.mod(n));
    }

    BigInteger random() {
      return BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
    }

    byte[] pub(BigInteger k) {
      return mul(null, k, false);
    }

    byte[] normal(byte[] point) {
      return mul(point, BigInteger.ONE, false);
    }

    byte[] sum(List<String> hexPoints) {
      byte[] total = null;
      for (String p : hexPoints) total = total == null ? normal(Hex.decode(p)) : add(total, Hex.decode(p));
      return total;
    }
  }

  private static final class EcGroup extends Group {
    final X9ECParameters spec;

    EcGroup(String name, X9ECParameters spec) {
      super(name, spec.getN());
      this.spec = spec;
    }

    org.bouncycastle.math.ec.ECPoint point(byte[] p) {
      return p == null ? spec.getG() : spec.getCurve().decodePoint(p);
    }

    byte[] mul(byte[] point, BigInteger k, boolean compress) {
      return point(point).multiply(k.mod(n)).normalize().getEncoded(compress);
    }

    byte[] add(byte[] p, byte[] q) {
      return point(p).add(point(q)).normalize().getEncoded(false);
    }

    byte[] hash(byte[] data) {
      ECCurve curve = spec.getCurve();
      BigInteger p = curve.getField().getCharacteristic();
      for (int i = 0; ; i++) {
        BigInteger x = new BigInteger(1, sha256(data, ByteBuffer.allocate(4).putInt(i).array())).mod(p);
        try {
          return normal(concat(new byte[] {2}, BigIntegers.asUnsignedByteArray((curve.getFieldSize() + 7) / 8, x)));
        } catch (IllegalArgumentException notOnCurve) {
          // next counter
        }
      }
    }

    ECDomainParameters domain() {
      return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }
  }

  /** BN254's G1 (BN254) or G2 (BN254G2), from Milagro. */
  private static final class BnGroup extends Group {
    final boolean twist;

    BnGroup(String name, boolean twist) {
      super(name, big(new BIG(ROM.CURVE_Order)));
      this.twist = twist;
    }

    Object point(byte[] p) {
      Object point = twist ? (p == null ? ECP2.generator() : ECP2.fromBytes(p)) : (p == null ? ECP.generator() : ECP.fromBytes(p));
      if (twist ? ((ECP2) point).is_infinity() : ((ECP) point).is_infinity()) throw new IllegalArgumentException("not on " + name);
      return point;
    }

    byte[] encode(Object point, boolean compress) {
      byte[] out = new byte[twist ? 128 : compress ? 33 : 65];
      if (twist) ((ECP2) point).toBytes(out);
      else ((ECP) point).toBytes(out, compress);
      return out;
    }

    byte[] mul(byte[] point, BigInteger k, boolean compress) {
      BIG e = BIG.fromBytes(BigIntegers.asUnsignedByteArray(BIG.MODBYTES, k.mod(n)));
      return encode(twist ? ((ECP2) point(point)).mul(e) : ((ECP) point(point)).mul(e), compress);
    }

    byte[] add(byte[] p, byte[] q) {
      Object sum = point(p);
      if (twist) ((ECP2) sum).add((ECP2) point(q));
      else ((ECP) sum).add((ECP) point(q));
      return encode(sum, false);
    }

    byte[] hash(byte[] data) {
      return encode(twist ? ECP2.mapit(sha256(data)) : ECP.mapit(sha256(data)), false);
    }

    static BigInteger big(BIG b) {
      byte[] out = new byte[BIG.MODBYTES];
      b.toBytes(out);
      return new BigInteger(1, out);
    }
  }

  private static Group group(String name) {
    if ("BN254".equals(name) || "BN254G2".equals(name)) return new BnGroup(name, name.endsWith("G2"));
    X9ECParameters spec = name == null ? null : ECNamedCurveTable.getByName(name);
    if (spec == null) throw new IllegalArgumentException("unknown curve: " + name);
    return new EcGroup(name, spec);
  }

  private static byte[] sha256(byte[]... parts) {
    SHA256Digest digest = new SHA256Digest();
    byte[] out = new byte[32];
    for (byte[] part : parts) digest.update(part, 0, part.length);
    digest.doFinal(out, 0);
    return out;
  }

  private static byte[] concat(byte[]... parts) {
    ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
    for (byte[] part : parts) out.put(part);
    return out.array();
  }

  private static byte[] utf8(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  private static BigInteger num(byte[] bytes) {
    return new BigInteger(1, bytes);
  }

  private static BigInteger hashScalar(Group g, byte[]... parts) {
    return num(sha256(parts)).mod(g.n);
  }

  /** A private key: in 1 to n - 1. */
  private static BigInteger key(Group g, byte[] bytes) {
    BigInteger k = num(bytes);
    if (k.signum() == 0 || k.compareTo(g.n) >= 0) throw new IllegalArgumentException("bad private key");
    return k;
  }

  private static boolean leadingZeros(byte[] hash, int bits) {
    return bits <= 0 || (bits <= 256 && num(hash).bitLength() <= 256 - bits);
  }

  private static byte[] aesGcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] input) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    cipher.updateAAD(aad);
    return cipher.doFinal(input);
  }

  // AES

  @Implementation
  protected static String aes256GcmEncrypt(String key, String iv, String aad, String message) throws Exception {
    byte[] sealed = aesGcm(Cipher.ENCRYPT_MODE, Hex.decode(key), Hex.decode(iv), utf8(aad), utf8(message));
    return Hex.toHexString(utf8(aad)) + ":" + Hex.toHexString(sealed);
  }

  @Implementation
  protected static String aes256GcmDecrypt(String key, String iv, String ciphertext) throws Exception {
    String[] parts = ciphertext.split(":", -1);
    byte[] text = aesGcm(Cipher.DECRYPT_MODE, Hex.decode(key), Hex.decode(iv), Hex.decode(parts[0]), Hex.decode(parts[1]));
    return new String(text, StandardCharsets.UTF_8);
  }

  // EC keys

  @Implementation
  protected static String ecPemEncodePublic(String curveName, byte[] ecPublicKey) throws Exception {
    EcGroup g = (EcGroup) group(curveName);
    ASN1ObjectIdentifier oid = ECNamedCurveTable.getOID(curveName);
    SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
        new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, oid), g.normal(ecPublicKey));
    java.io.StringWriter out = new java.io.StringWriter();
    try (PemWriter writer = new PemWriter(out)) {
      writer.writeObject(new PemObject("PUBLIC KEY", info.getEncoded()));
    }
    return out.toString();
  }

  @Implementation
  protected static byte[] ecPemDecode(String pem) throws Exception {
    PemObject object = new PemReader(new java.io.StringReader(pem)).readPemObject();
    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(object.getContent());
    ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(info.getAlgorithm().getParameters());
    return group(ECNamedCurveTable.getName(oid)).normal(info.getPublicKeyData().getBytes());
  }

  @Implementation
  protected static byte[] ecCompress(String curveName, byte[] fullPublicKey) {
    return group(curveName).mul(fullPublicKey, BigInteger.ONE, true);
  }

  @Implementation
  protected static byte[] ecUncompress(String curveName, byte[] compressedPublicKey) {
    return group(curveName).normal(compressedPublicKey);
  }

  @Implementation
  protected static byte[] ecGenerate(String curveName) {
    Group g = group(curveName);
    return g.scalar(g.random());
  }

  @Implementation
  protected static byte[] ecPubFromPriv(String curveName, byte[] ecPrivateKey) {
    Group g = group(curveName);
    return g.pub(key(g, ecPrivateKey));
  }

  @Implementation
  protected static byte[] ecPtMul(String curveName, byte[] privateKey, byte[] publicKey, boolean compress) {
    return group(curveName).mul(publicKey, num(privateKey), compress);
  }

  // Proof-of-work keys

  @Implementation
  protected static byte[] ecGeneratePow(int powBits, String curveName) {
    Group g = group(curveName);
    while (true) {
      BigInteger k = g.random();
      if (leadingZeros(sha256(g.pub(k)), powBits)) return g.scalar(k);
    }
  }

  @Implementation
  protected static boolean ecVerifyPow(int powBits, String curveName, byte[] fullEcPublicKey) {
    return leadingZeros(sha256(group(curveName).normal(fullEcPublicKey)), powBits);
  }

  @Implementation
  protected static byte[] ecGenerateOffline(int version, String curveName) {
    return concat(new byte[] {(byte) version}, ecGenerate(curveName));
  }

  @Implementation
  protected static byte[] ecRestoreOffline(String curveName, byte[] storedPow) {
    Group g = group(curveName);
    return g.scalar(key(g, Arrays.copyOfRange(storedPow, 1, storedPow.length)));
  }

  @Implementation
  protected static byte[] ecGenerateDeriveFromData(String curveName, String data) {
    Group g = group(curveName);
    return g.scalar(num(sha256(utf8(data))).mod(g.n.subtract(BigInteger.ONE)).add(BigInteger.ONE));
  }

  // ECIES

  private static byte[] eciesKey(Group g, byte[] point, BigInteger k, byte[] salt) {
    byte[] shared = g.mul(point, k, true);
    return sha256(Arrays.copyOfRange(shared, 1, shared.length), salt);
  }

  @Implementation
  protected static String eciesEncrypt(String curveName, byte[] theirPublicKey, String msg, byte[] initialSalt) throws Exception {
    Group g = group(curveName);
    BigInteger ephemeral = g.random();
    byte[] iv = new byte[12];
    RANDOM.nextBytes(iv);
    byte[] sealed = aesGcm(Cipher.ENCRYPT_MODE, eciesKey(g, theirPublicKey, ephemeral, initialSalt), iv, new byte[0], utf8(msg));
    return Hex.toHexString(concat(g.pub(ephemeral), new byte[] {(byte) initialSalt.length}, initialSalt, iv, sealed));
  }

  @Implementation
  protected static String eciesDecrypt(byte[] encrypted, String curveName, byte[] ourPrivateKey) throws Exception {
    Group g = group(curveName);
    int pubLength = g.pub(BigInteger.ONE).length;
    int saltEnd = pubLength + 1 + (encrypted[pubLength] & 0xFF);
    byte[] salt = Arrays.copyOfRange(encrypted, pubLength + 1, saltEnd);
    byte[] aesKey = eciesKey(g, Arrays.copyOf(encrypted, pubLength), key(g, ourPrivateKey), salt);
    byte[] text = aesGcm(Cipher.DECRYPT_MODE, aesKey, Arrays.copyOfRange(encrypted, saltEnd, saltEnd + 12), new byte[0],
        Arrays.copyOfRange(encrypted, saltEnd + 12, encrypted.length));
    return new String(text, StandardCharsets.UTF_8);
  }

  // Signatures and pairing

  @Implementation
  protected static byte[] ecSign(String curveName, String privateKeyHex, byte[] message) {
    EcGroup g = (EcGroup) group(curveName);
    ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
    signer.init(true, new ECPrivateKeyParameters(key(g, Hex.decode(privateKeyHex)), g.domain()));
    BigInteger[] rs = signer.generateSignature(sha256(message));
    return concat(g.scalar(rs[0]), g.scalar(rs[1]));
  }

  @Implementation
  protected static boolean ecVerify(String curveName, String publicKeyHex, byte[] message, byte[] signature) {
    EcGroup g = (EcGroup) group(curveName);
    if (signature.length != 2 * g.len()) return false;
    ECDSASigner verifier = new ECDSASigner();
    verifier.init(false, new ECPublicKeyParameters(g.point(Hex.decode(publicKeyHex)), g.domain()));
    return verifier.verifySignature(sha256(message),
        num(Arrays.copyOf(signature, g.len())), num(Arrays.copyOfRange(signature, g.len(), signature.length)));
  }

  @Implementation
  protected static boolean ecVerifyBatch(String curveName, byte[] message, ArrayList<String> keys, ArrayList<String> signatures) {
    if (keys.isEmpty() || keys.size() != signatures.size()) return false;
    for (int i = 0; i < keys.size(); i++) {
      if (!ecVerify(curveName, keys.get(i), message, Hex.decode(signatures.get(i)))) return false;
    }
    return true;
  }

  @Implementation
  protected static byte[] ecHashIntoCurve(String curve, byte[] data) {
    return group(curve).hash(data);
  }

  @Implementation
  protected static String ecGetPairCurve(String curveName) {
    if ("BN254".equals(curveName)) return "BN254G2";
    if ("BN254G2".equals(curveName)) return "BN254";
    throw new IllegalArgumentException("no pairing for " + curveName);
  }

  @Implementation
  protected static byte[] ecPair(String curveName, byte[] left, byte[] right) {
    BnGroup g = (BnGroup) group(curveName);
    BnGroup other = (BnGroup) group(ecGetPairCurve(curveName));
    Object p = g.point(left);
    Object q = other.point(right);
    FP12 e = g.twist ? PAIR.fexp(PAIR.ate((ECP2) p, (ECP) q)) : PAIR.fexp(PAIR.ate((ECP2) q, (ECP) p));
    byte[] out = new byte[12 * BIG.MODBYTES];
    e.toBytes(out);
    return out;
  }

  // Extended keys

  private static byte[] exPowNonce(byte[] root, byte[] chain) {
    for (long nonce = 0; ; nonce++) {
      byte[] candidate = ByteBuffer.allocate(8).putLong(nonce).array();
      if (leadingZeros(sha256(root, chain, candidate), EX_POW_BITS)) return candidate;
    }
  }

  private static byte[] exPack(Group g, byte[] chain, byte[] pow) {
    byte[] root = Arrays.copyOf(pow, pow.length - 8);
    key(g, root);
    if (chain.length != 32 || !leadingZeros(sha256(root, chain, Arrays.copyOfRange(pow, root.length, pow.length)), EX_POW_BITS)) {
      throw new IllegalArgumentException("proof of work does not match");
    }
    byte[] name = utf8(g.name);
    return concat(new byte[] {(byte) name.length}, name, chain, pow);
  }

  private static byte[] exNew(Group g, BigInteger root) {
    byte[] chain = new byte[32];
    RANDOM.nextBytes(chain);
    byte[] rootBytes = g.scalar(root);
    return exPack(g, chain, concat(rootBytes, exPowNonce(rootBytes, chain)));
  }

  @Implementation
  protected static ArrayList<byte[]> exGenerate(String curveName, int level) throws Exception {
    Group g = group(curveName);
    byte[] packed = exNew(g, g.random());
    ArrayList<byte[]> out = exUnpack(packed, level, false);
    out.set(0, packed);
    return out;
  }

  @Implementation
  protected static byte[] exFromPriv(String curveName, int level, byte[] ecPrivateKey) {
    Group g = group(curveName);
    return exNew(g, key(g, ecPrivateKey));
  }

  @Implementation
  protected static byte[] exFromParts(String curveName, int level, byte[] rootChainCode, byte[] rootPow, int currentLevel) {
    return exPack(group(curveName), rootChainCode, rootPow);
  }

  @Implementation
  protected static ArrayList<byte[]> exUnpack(byte[] packed, int headKey, boolean compress) throws Exception {
    int nameEnd = 1 + packed[0];
    Group g = group(new String(packed, 1, packed[0], StandardCharsets.UTF_8));
    byte[] chain = Arrays.copyOfRange(packed, nameEnd, nameEnd + 32);
    byte[] root = Arrays.copyOfRange(packed, nameEnd + 32, packed.length - 8);
    BigInteger k = key(g, root);
    Mac hmac = Mac.getInstance("HmacSHA512");
    hmac.init(new SecretKeySpec(chain, "HmacSHA512"));
    ArrayList<byte[]> keys = new ArrayList<>();
    keys.add(root);
    for (int i = 0; i < headKey; i++) {
      byte[] digest = hmac.doFinal(concat(new byte[1], root, ByteBuffer.allocate(4).putInt(0x80000000 | i).array()));
      keys.add(g.scalar(num(Arrays.copyOf(digest, 32)).add(k)));
    }
    return keys;
  }

  @Implementation
  protected static byte[] exExtractPow(byte[] packed) {
    return Arrays.copyOfRange(packed, 1 + packed[0] + 32, packed.length);
  }

  // MPK

  @Implementation
  protected static ArrayList<String> mpkNoncePart(String curveName) {
    return mpkNoncePartGivenPrivate(curveName, Hex.toHexString(ecGenerate(curveName)));
  }

  @Implementation
  protected static ArrayList<String> mpkNoncePartGivenPrivate(String curveName, String privateKey) {
    Group g = group(curveName);
    BigInteger k = key(g, Hex.decode(privateKey));
    return new ArrayList<>(Arrays.asList(Hex.toHexString(g.scalar(k)), Hex.toHexString(g.pub(k))));
  }

  @Implementation
  protected static byte[] mpkNonceCombine(String curveName, ArrayList<String> partNonceList, ArrayList<String> setPubnonce,
      ArrayList<String> setPoints, ArrayList<String> setPubkeys) {
    Group g = group(curveName);
    if (!setPubnonce.contains(partNonceList.get(1))) throw new IllegalArgumentException("own nonce not in the set");
    return concat(g.sum(setPubnonce), g.sum(setPubkeys), g.scalar(key(g, Hex.decode(partNonceList.get(0)))));
  }

  @Implementation
  protected static String mpkSignPart(String curveName, String pubkey, byte[] message, byte[] nonceCombined, String derivative, byte[] salt) {
    Group g = group(curveName);
    int pointLength = g.pub(BigInteger.ONE).length;
    byte[] r = Arrays.copyOf(nonceCombined, pointLength);
    byte[] p = Arrays.copyOfRange(nonceCombined, pointLength, 2 * pointLength);
    BigInteger k = key(g, Arrays.copyOfRange(nonceCombined, 2 * pointLength, nonceCombined.length));
    BigInteger x = key(g, Hex.decode(derivative));
    if (!Arrays.equals(g.pub(x), g.normal(Hex.decode(pubkey)))) throw new IllegalArgumentException("key does not match");
    return Hex.toHexString(g.scalar(k.add(hashScalar(g, r, p, message).multiply(x))));
  }

  @Implementation
  protected static byte[] mpkSigCombine(String curveName, String nonce, ArrayList<String> partialSignatureList, ArrayList<String> setPoints) {
    Group g = group(curveName);
    BigInteger s = BigInteger.ZERO;
    for (String part : partialSignatureList) s = s.add(num(Hex.decode(part)));
    return concat(g.normal(Hex.decode(nonce)), g.scalar(s));
  }

  @Implementation
  protected static boolean mpkSigVerify(String curveName, String publicKey, byte[] message, byte[] signature) {
    Group g = group(curveName);
    int pointLength = g.pub(BigInteger.ONE).length;
    if (signature.length != pointLength + g.len()) return false;
    byte[] r = Arrays.copyOf(signature, pointLength);
    byte[] p = g.normal(Hex.decode(publicKey));
    byte[] expected = g.add(r, g.mul(p, hashScalar(g, r, p, message), false));
    return Arrays.equals(g.pub(num(Arrays.copyOfRange(signature, pointLength, signature.length))), expected);
  }

  // VSSS

  private static JSONObject share(Group g, BigInteger[] coefficients, int id, int of) throws Exception {
    BigInteger y = BigInteger.ZERO;
    JSONArray commitments = new JSONArray();
    for (int j = coefficients.length - 1; j >= 0; j--) {
      y = y.multiply(BigInteger.valueOf(id)).add(coefficients[j]).mod(g.n);
    }
    for (BigInteger a : coefficients) commitments.put(Hex.toHexString(g.pub(a)));
    JSONObject share = new JSONObject().put("curve", g.name).put("id", id).put("share", Hex.toHexString(g.scalar(y)))
        .put("commitments", commitments);
    return of > 0 ? share.put("of", of) : share;
  }

  /** Coefficients of a polynomial of degree threshold - 1 with the secret at 0, random or hashed from seed. */
  private static BigInteger[] polynomial(Group g, BigInteger secret, int threshold, byte[] seed) {
    if (threshold < 1) throw new IllegalArgumentException("threshold below 1");
    BigInteger[] a = new BigInteger[threshold];
    a[0] = secret.mod(g.n);
    for (int j = 1; j < threshold; j++) {
      a[j] = seed == null ? g.random() : hashScalar(g, seed, BigInteger.valueOf(j).toByteArray());
    }
    return a;
  }

  /** The polynomial's value at 0 from the points (id, share): Lagrange interpolation mod n. */
  private static BigInteger interpolate(Group g, List<JSONObject> shares) throws Exception {
    BigInteger secret = BigInteger.ZERO;
    for (JSONObject si : shares) {
      BigInteger xi = BigInteger.valueOf(si.getInt("id"));
      BigInteger lambda = BigInteger.ONE;
      for (JSONObject sj : shares) {
        BigInteger xj = BigInteger.valueOf(sj.getInt("id"));
        if (!xj.equals(xi)) lambda = lambda.multiply(xj).multiply(xj.subtract(xi).modInverse(g.n)).mod(g.n);
      }
      secret = secret.add(num(Hex.decode(si.getString("share"))).multiply(lambda)).mod(g.n);
    }
    return secret;
  }

  private static List<JSONObject> parse(ArrayList<String> shares) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (String s : shares) out.add(new JSONObject(s));
    return out;
  }

  @Implementation
  protected static HashMap<String, String> vsssGenerate(String curveName, byte[] secret, int threshold, int valid,
      ArrayList<String> setQuestion, int salt) throws Exception {
    Group g = group(curveName);
    BigInteger[] a = polynomial(g, num(secret), threshold, null);
    HashMap<String, String> out = new HashMap<>();
    for (String id : setQuestion) out.put(id, share(g, a, Integer.parseInt(id), valid).toString());
    return out;
  }

  @Implementation
  protected static ArrayList<String> vsssDealJson(String curveName, int threshold, int total, ArrayList<String> setQuestion) throws Exception {
    Group g = group(curveName);
    BigInteger[] a = polynomial(g, g.random(), threshold, null);
    ArrayList<String> out = new ArrayList<>();
    for (int id = 1; id <= total; id++) out.add(share(g, a, id, 0).toString());
    return out;
  }

  @Implementation
  protected static String vsssRandomShare(String curveName, int threshold, int total, byte[] decoy) throws Exception {
    Group g = group(curveName);
    return share(g, polynomial(g, g.random(), threshold, null), total, 0).toString();
  }

  @Implementation
  protected static String vsssCreateShare(String curveName, String d, int threshold, int total, String raw, String x, String y) throws Exception {
    Group g = group(curveName);
    byte[] secret = Hex.decode(d);
    return share(g, polynomial(g, num(secret), threshold, secret), total, 0).toString();
  }

  @Implementation
  protected static byte[] vsssReconstruct(ArrayList<String> shares) throws Exception {
    List<JSONObject> parsed = parse(shares);
    Group g = group(parsed.get(0).getString("curve"));
    return g.scalar(interpolate(g, parsed));
  }

  @Implementation
  protected static byte[] vsssReconstructHash(ArrayList<String> shares) throws Exception {
    return sha256(vsssReconstruct(shares));
  }

  @Implementation
  protected static String vsssShareFromSubshares(ArrayList<String> subshares) throws Exception {
    List<JSONObject> parsed = parse(subshares);
    Group g = group(parsed.get(0).getString("curve"));
    return new JSONObject().put("curve", g.name).put("id", parsed.get(0).getInt("of"))
        .put("share", Hex.toHexString(g.scalar(interpolate(g, parsed)))).toString();
  }

  @Implementation
  protected static boolean vsssVerify(String buf) throws Exception {
    JSONObject share = new JSONObject(buf);
    Group g = group(share.getString("curve"));
    JSONArray commitments = share.getJSONArray("commitments");
    BigInteger x = BigInteger.valueOf(share.getInt("id"));
    byte[] expected = null;
    for (int j = commitments.length() - 1; j >= 0; j--) {
      byte[] c = Hex.decode(commitments.getString(j));
      expected = expected == null ? g.normal(c) : g.add(g.mul(expected, x, false), c);
    }
    return Arrays.equals(g.pub(num(Hex.decode(share.getString("share")))), expected);
  }

  @Implementation
  protected static byte[] vsssUnsafeCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0) {
    Group g = group(curveName);
    BigInteger sum = BigInteger.ZERO;
    m0.addAll(e0);
    for (String s : m0) sum = sum.add(num(Hex.decode(s)));
    return g.scalar(sum);
  }

  @Implementation
  protected static byte[] vsssPubCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0) {
    m0.addAll(e0);
    return group(curveName).sum(m0);
  }

  private static byte[] hashKey(String curveName, byte[]... parts) {
    Group g = group(curveName);
    return g.scalar(hashScalar(g, parts));
  }

  @Implementation
  protected static byte[] vsssHash(String curveName, byte[] secret, byte[] salt) {
    return hashKey(curveName, secret, salt);
  }

  @Implementation
  protected static String vsssShareHash(String curveName, byte[] shareData) {
    return Hex.toHexString(hashKey(curveName, shareData));
  }

  @Implementation
  protected static String vsssShareHashMulti(String curveName, String x, String y, String z) {
    return Hex.toHexString(hashKey(curveName, utf8(x + "|" + y + "|" + z)));
  }

  @Implementation
  protected static String vsssShareHashMultiNewEnc(String curveName, String x, String y, String z) {
    return Hex.toHexString(hashKey(curveName, lengthPrefixed(x), lengthPrefixed(y), lengthPrefixed(z)));
  }

  private static byte[] lengthPrefixed(String s) {
    return concat(ByteBuffer.allocate(4).putInt(utf8(s).length).array(), utf8(s));
  }

  // Proof of work

  @Implementation
  protected static byte[] generatePow(int powBits, byte[] msg) {
    for (long nonce = 0; ; nonce++) {
      byte[] candidate = ByteBuffer.allocate(8).putLong(nonce).array();
      if (leadingZeros(sha256(msg, candidate), powBits)) return candidate;
    }
  }

  @Implementation
  protected static boolean verifyPow(int powBits, byte[] msg, byte[] pow) {
    return leadingZeros(sha256(msg, pow), powBits);
  }

  // Search

  @Implementation
  protected static String searchBatchMult(String curveName, byte[] privateKeyA, String bigA, String bigCR) {
    Group g = group(curveName);
    StringBuilder out = new StringBuilder();
    for (String point : (bigA + "," + bigCR).split(",")) {
      out.append(out.length() == 0 ? "" : ",").append(Hex.toHexString(g.mul(Hex.decode(point), num(privateKeyA), false)));
    }
    return out.toString();
  }
}
