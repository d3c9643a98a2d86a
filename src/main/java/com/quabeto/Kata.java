/*
 * Gives Java callers a set of cryptographic operations: AES-256-GCM, elliptic-curve keys,
 * signatures and pairings, extended keys, mpk and vsss share routines, proof-of-work and
 * searchBatchMult. Every public static method passes its arguments unchanged to the static native
 * of the same name in the nested CppProxy and returns that result unchanged. No validation,
 * conversion or state lives on the Java side, so how null, empty or malformed input is handled is
 * decided natively. CppProxy can also own a native handle that it frees once, but none of the
 * static calls use an instance.
 */
package com.quabeto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Declared abstract, so no Kata object is created directly; callers use the static methods on the
 * class.
 */
public abstract class Kata {

    /**
     * Each wrapper's parameter list repeats its native's in the same order. Because key, iv, aad
     * and message are all Strings, swapping two of them in only one of the two places still
     * compiles but sends the wrong value across.
     */
    public static String aes256GcmEncrypt(String key, String iv, String aad, String message) {
        return CppProxy.aes256GcmEncrypt(key, iv, aad, message);
    }

    /**
     * Unlike aes256GcmEncrypt this takes no aad argument; only key, iv and ciphertext reach the
     * native.
     */
    public static String aes256GcmDecrypt(String key, String iv, String ciphertext) {
        return CppProxy.aes256GcmDecrypt(key, iv, ciphertext);
    }

    //
    // EC
    //

    public static String ecPemEncodePublic(String curveName, byte[] ecPublicKey) {
        // The encoder returns PEM text as a String, while ecPemDecode goes the other way, from
        // text back to raw key bytes.
        return CppProxy.ecPemEncodePublic(curveName, ecPublicKey);
    }

    public static byte[] ecPemDecode(String pem) {
        return CppProxy.ecPemDecode(pem);
    }

    /**
     * ecCompress and ecUncompress have the same signature (String, byte[]), so calling one in
     * place of the other compiles.
     */
    public static byte[] ecCompress(String curveName, byte[] fullPublicKey) {
        return CppProxy.ecCompress(curveName, fullPublicKey);
    }

    public static byte[] ecUncompress(String curveName, byte[] compressedPublicKey) {
        return CppProxy.ecUncompress(curveName, compressedPublicKey);
    }

    public static byte[] ecGenerate(String curveName) {
        return CppProxy.ecGenerate(curveName);
    }

    /**
     * Here powBits comes before curveName, the reverse of most methods in this class, which take
     * the curve name first.
     */
    public static byte[] ecGeneratePow(int powBits, String curveName) {
        return CppProxy.ecGeneratePow(powBits, curveName);
    }

    /**
     * Same argument order as ecGeneratePow: int powBits first, curve name second.
     */
    public static byte[] ecGenerateOffline(int powBits, String curveName) {
        return CppProxy.ecGenerateOffline(powBits, curveName);
    }

    public static byte[] ecGenerateDeriveFromData(String curveName, String data) {
        return CppProxy.ecGenerateDeriveFromData(curveName, data);
    }

    public static byte[] ecRestoreOffline(String curveName, byte[] storedPow) {
        return CppProxy.ecRestoreOffline(curveName, storedPow);
    }

    /**
     * powBits is not range-checked here; any int, including zero or a negative value, reaches the
     * native as given.
     */
    public static boolean ecVerifyPow(int powBits, String curveName, byte[] fullEcPublicKey) {
        return CppProxy.ecVerifyPow(powBits, curveName, fullEcPublicKey);
    }

    /**
     * The compress flag is passed through as is, and the output encoding for true or false is
     * chosen natively.
     */
    public static byte[] ecPtMul(String curveName, byte[] privateKey, byte[] publicKey, boolean compress) {
        return CppProxy.ecPtMul(curveName, privateKey, publicKey, compress);
    }

    public static byte[] ecPubFromPriv(String curveName, byte[] ecPrivateKey) {
        return CppProxy.ecPubFromPriv(curveName, ecPrivateKey);
    }

    public static String eciesEncrypt(String curveName, byte[] theirPublicKey, String msg, byte[] initialSalt) {
        return CppProxy.eciesEncrypt(curveName, theirPublicKey, msg, initialSalt);
    }

    /**
     * ourPrivateKey comes before curveName, unlike eciesEncrypt. Encrypt returns a String but
     * decrypt takes byte[], so callers must convert between the two forms themselves.
     */
    public static String eciesDecrypt(byte[] ourPrivateKey, String curveName, byte[] encrypted) {
        return CppProxy.eciesDecrypt(ourPrivateKey, curveName, encrypted);
    }

    //
    // BN
    //

    public static byte[] ecHashIntoCurve(String curve, byte[] data) {
        // The parameter is named curve rather than curveName, but it is still the first argument,
        // the same as the other curve-taking methods.
        return CppProxy.ecHashIntoCurve(curve, data);
    }

    public static byte[] ecSign(String curveName, String msg, byte[] ecPrivateKey) {
        return CppProxy.ecSign(curveName, msg, ecPrivateKey);
    }

    public static boolean ecVerify(String curveName, String msg, byte[] theirPublicKey, byte[] signature) {
        return CppProxy.ecVerify(curveName, msg, theirPublicKey, signature);
    }

    public static byte[] ecPair(String curveName, byte[] left, byte[] right) {
        return CppProxy.ecPair(curveName, left, right);
    }

    public static String ecGetPairCurve(String curveName) {
        return CppProxy.ecGetPairCurve(curveName);
    }

    /**
     * msgs and pubkeys go to the native as two separate lists, with no check on the Java side that
     * their sizes agree.
     */
    public static boolean ecVerifyBatch(String curveName, byte[] signature, ArrayList<String> msgs, ArrayList<String> pubkeys) {
        return CppProxy.ecVerifyBatch(curveName, signature, msgs, pubkeys);
    }

    //
    // Extended Keys
    //

    public static ArrayList<byte[]> exGenerate(String curveName, int depth) {
        // The returned list holds byte[] elements created natively, and depth is passed unchecked.
        return CppProxy.exGenerate(curveName, depth);
    }

    public static byte[] exFromPriv(String curveName, int depth, byte[] ecPrivateKey) {
        return CppProxy.exFromPriv(curveName, depth, ecPrivateKey);
    }

    public static byte[] exFromParts(String curveName, int depth, byte[] rootChainCode, byte[] rootPow, int pathFlags) {
        return CppProxy.exFromParts(curveName, depth, rootChainCode, rootPow, pathFlags);
    }

    /**
     * Takes no curve name, unlike exGenerate and exFromPriv; includesPow tells the native whether
     * packed carries pow data.
     */
    public static ArrayList<byte[]> exUnpack(byte[] packed, int depth, boolean includesPow) {
        return CppProxy.exUnpack(packed, depth, includesPow);
    }

    public static byte[] exExtractPow(byte[] packed) {
        return CppProxy.exExtractPow(packed);
    }

    //
    // MPK
    //

    public static ArrayList<String> mpkNoncePart(String curveName) {
        return CppProxy.mpkNoncePart(curveName);
    }

    /**
     * The private key here is a String, whereas ecSign, ecPtMul and ecPubFromPriv take private
     * keys as byte[].
     */
    public static ArrayList<String> mpkNoncePartGivenPrivate(String curveName, String privateKey) {
        return CppProxy.mpkNoncePartGivenPrivate(curveName, privateKey);
    }

    /**
     * All four lists are ArrayList<String>, so reordering m1, m2, m3 or e2 at a call site compiles
     * without complaint.
     */
    public static byte[] mpkNonceCombine(String curveName, ArrayList<String> m1, ArrayList<String> m2, ArrayList<String> m3, ArrayList<String> e2) {
        return CppProxy.mpkNonceCombine(curveName, m1, m2, m3, e2);
    }

    /**
     * Mixes String and byte[] arguments; sig2 and dk1 are text, while m1, e2 and e1 are raw bytes.
     */
    public static String mpkSignPart(String curveName, String sig2, byte[] m1, byte[] e2, String dk1, byte[] e1) {
        return CppProxy.mpkSignPart(curveName, sig2, m1, e2, dk1, e1);
    }

    public static byte[] mpkSigCombine(String curveName, String sig, ArrayList<String> mpk, ArrayList<String> e) {
        return CppProxy.mpkSigCombine(curveName, sig, mpk, e);
    }

    public static boolean mpkSigVerify(String curveName, String msg, byte[] sig, byte[] mpk) {
        return CppProxy.mpkSigVerify(curveName, msg, sig, mpk);
    }

    //
    // VSSS
    //

    public static boolean vsssVerify(String buf) {
        // Takes a single String buffer and no curve name.
        return CppProxy.vsssVerify(buf);
    }

    public static HashMap<String, String> vsssGenerate(String curveName, byte[] exkey, int idx, int myIdx, ArrayList<String> othersIdx, int subshares) {
        // The HashMap is created natively; idx, myIdx and subshares go across as plain ints with
        // no range check.
        return CppProxy.vsssGenerate(curveName, exkey, idx, myIdx, othersIdx, subshares);
    }

    public static ArrayList<String> vsssDealJson(String curveName, int idx, int myIdx, ArrayList<String> shares) {
        return CppProxy.vsssDealJson(curveName, idx, myIdx, shares);
    }

    public static String vsssShareFromSubshares(ArrayList<String> subshares) {
        // Neither this nor vsssReconstruct takes a curve name; only the share strings are passed.
        return CppProxy.vsssShareFromSubshares(subshares);
    }

    public static byte[] vsssReconstruct(ArrayList<String> shares) {
        return CppProxy.vsssReconstruct(shares);
    }

    public static byte[] vsssHash(String curveName, byte[] publicKey, byte[] data) {
        return CppProxy.vsssHash(curveName, publicKey, data);
    }

    public static String vsssShareHash(String curveName, byte[] shareData) {
        return CppProxy.vsssShareHash(curveName, shareData);
    }

    public static String vsssShareHashMulti(String curveName, String me, String op, String data) {
        return CppProxy.vsssShareHashMulti(curveName, me, op, data);
    }

    public static String vsssShareHashMultiNewEnc(String curveName, String c, String d, String e) {
        return CppProxy.vsssShareHashMultiNewEnc(curveName, c, d, e);
    }

    public static byte[] vsssReconstructHash(ArrayList<String> shares) {
        return CppProxy.vsssReconstructHash(shares);
    }

    public static byte[] vsssUnsafeCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0) {
        // vsssUnsafeCombine and vsssPubCombine have identical signatures, so calling one in place
        // of the other compiles and only the native result differs.
        return CppProxy.vsssUnsafeCombine(curveName, m0, e0);
    }

    public static byte[] vsssPubCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0) {
        return CppProxy.vsssPubCombine(curveName, m0, e0);
    }

    public static String vsssRandomShare(String curveName, int threshold, int id, byte[] pub) {
        // threshold and id are not checked here, so zero or negative values reach the native
        // unchanged.
        return CppProxy.vsssRandomShare(curveName, threshold, id, pub);
    }

    public static String vsssCreateShare(String curveName, String vk, int threshold, int id, String ddh, String eo, String fo) {
        return CppProxy.vsssCreateShare(curveName, vk, threshold, id, ddh, eo, fo);
    }

    //
    // PoW
    //

    public static byte[] generatePow(int powBits, byte[] msg) {
        // The proof-of-work pair works on raw message bytes and takes no curve name.
        return CppProxy.generatePow(powBits, msg);
    }

    public static boolean verifyPow(int powBits, byte[] msg, byte[] pow) {
        return CppProxy.verifyPow(powBits, msg, pow);
    }

    //
    // Data Search
    //

    public static String searchBatchMult(String curveName, byte[] privateKeyA, String big_a, String big_c_r) {
        // The odd parameter names are forwarded in the same order as the native declares them.
        return CppProxy.searchBatchMult(curveName, privateKeyA, big_a, big_c_r);
    }

    // Native bridge; the public static methods above forward to it.
    private static final class CppProxy extends Kata
    {
        /**
         * The native handle this proxy owns. The constructor's check means any constructed proxy
         * holds a nonzero value.
         */
        private final long nativeRef;
        /**
         * Records whether the handle has been freed, so nativeDestroy runs at most once per proxy.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * Private, so Java code outside Kata cannot construct one; JNI can still call a private
         * constructor.
         */
        private CppProxy(long nativeRef)
        {
            // A zero handle fails here with RuntimeException, before any object exists that could
            // later pass 0 to nativeDestroy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * An instance native, so its JNI function receives this object as well as the handle
         * passed explicitly.
         */
        private native void nativeDestroy(long nativeRef);
        public void _djinni_private_destroy()
        {
            // getAndSet returns the previous value and sets true in one atomic step. The first
            // call sees false and frees the handle; any later call, for example finalize after an
            // explicit destroy, sees true and skips. Two threads racing here free it only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Runs on the finalizer thread when the proxy becomes unreachable; the flag makes this
            // a no-op if the handle was already freed.
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * These natives are static, so calling them needs no CppProxy instance and no nativeRef.
         * Unless registered explicitly, JNI resolves each one by its mangled name. For this nested
         * class that is Java_com_quabeto_Kata_00024CppProxy_aes256GcmEncrypt, with "$" encoded as
         * _00024. Renaming the package, Kata, CppProxy or a method breaks the link, which shows up
         * as UnsatisfiedLinkError on the first call rather than at class load.
         */
        public static native String aes256GcmEncrypt(String key, String iv, String aad, String message);
        /**
         * Same JNI naming applies: this binds to
         * Java_com_quabeto_Kata_00024CppProxy_aes256GcmDecrypt.
         */
        public static native String aes256GcmDecrypt(String key, String iv, String ciphertext);
        public static native String ecPemEncodePublic(String curveName, byte[] ecPublicKey);
        public static native byte[] ecPemDecode(String pem);
        public static native byte[] ecCompress(String curveName, byte[] fullPublicKey);
        public static native byte[] ecUncompress(String curveName, byte[] compressedPublicKey);
        public static native byte[] ecGenerate(String curveName);
        public static native byte[] ecGeneratePow(int powBits, String curveName);
        public static native byte[] ecGenerateOffline(int powBits, String curveName);
        public static native byte[] ecGenerateDeriveFromData(String curveName, String data);
        public static native byte[] ecRestoreOffline(String curveName, byte[] storedPow);
        public static native boolean ecVerifyPow(int powBits, String curveName, byte[] fullEcPublicKey);
        public static native byte[] ecPtMul(String curveName, byte[] privateKey, byte[] publicKey, boolean compress);
        public static native byte[] ecPubFromPriv(String curveName, byte[] ecPrivateKey);
        public static native String eciesEncrypt(String curveName, byte[] theirPublicKey, String msg, byte[] initialSalt);
        public static native String eciesDecrypt(byte[] ourPrivateKey, String curveName, byte[] encrypted);
        public static native byte[] ecHashIntoCurve(String curve, byte[] data);
        public static native byte[] ecSign(String curveName, String msg, byte[] ecPrivateKey);
        public static native boolean ecVerify(String curveName, String msg, byte[] theirPublicKey, byte[] signature);
        public static native byte[] ecPair(String curveName, byte[] left, byte[] right);
        public static native String ecGetPairCurve(String curveName);
        public static native boolean ecVerifyBatch(String curveName, byte[] signature, ArrayList<String> msgs, ArrayList<String> pubkeys);
        /**
         * Generics are erased, so JNI sees only ArrayList. An element that is not a byte[] is not
         * caught here and surfaces as ClassCastException where a caller reads it.
         */
        public static native ArrayList<byte[]> exGenerate(String curveName, int depth);
        public static native byte[] exFromPriv(String curveName, int depth, byte[] ecPrivateKey);
        public static native byte[] exFromParts(String curveName, int depth, byte[] rootChainCode, byte[] rootPow, int pathFlags);
        public static native ArrayList<byte[]> exUnpack(byte[] packed, int depth, boolean includesPow);
        public static native byte[] exExtractPow(byte[] packed);
        public static native ArrayList<String> mpkNoncePart(String curveName);
        public static native ArrayList<String> mpkNoncePartGivenPrivate(String curveName, String privateKey);
        public static native byte[] mpkNonceCombine(String curveName, ArrayList<String> m1, ArrayList<String> m2, ArrayList<String> m3, ArrayList<String> e2);
        public static native String mpkSignPart(String curveName, String sig2, byte[] m1, byte[] e2, String dk1, byte[] e1);
        public static native byte[] mpkSigCombine(String curveName, String sig, ArrayList<String> mpk, ArrayList<String> e);
        public static native boolean mpkSigVerify(String curveName, String msg, byte[] sig, byte[] mpk);
        public static native boolean vsssVerify(String buf);
        /**
         * The declared return type is checked only by the Java caller's use; the native must hand
         * back a HashMap for the cast in Kata.vsssGenerate to succeed.
         */
        public static native HashMap<String, String> vsssGenerate(String curveName, byte[] exkey, int idx, int myIdx, ArrayList<String> othersIdx, int subshares);
        public static native ArrayList<String> vsssDealJson(String curveName, int idx, int myIdx, ArrayList<String> shares);
        public static native String vsssShareFromSubshares(ArrayList<String> subshares);
        public static native byte[] vsssReconstruct(ArrayList<String> shares);
        public static native byte[] vsssHash(String curveName, byte[] publicKey, byte[] data);
        public static native String vsssShareHash(String curveName, byte[] shareData);
        public static native String vsssShareHashMulti(String curveName, String me, String op, String data);
        public static native String vsssShareHashMultiNewEnc(String curveName, String c, String d, String e);
        public static native byte[] vsssReconstructHash(ArrayList<String> shares);
        public static native byte[] vsssUnsafeCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0);
        public static native byte[] vsssPubCombine(String curveName, ArrayList<String> m0, ArrayList<String> e0);
        public static native String vsssRandomShare(String curveName, int threshold, int id, byte[] pub);
        public static native String vsssCreateShare(String curveName, String vk, int threshold, int id, String ddh, String eo, String fo);
        /**
         * None of these names is overloaded. Adding an overload would make JNI look for the long
         * name, with the encoded argument signature appended after a double underscore.
         */
        public static native byte[] generatePow(int powBits, byte[] msg);
        public static native boolean verifyPow(int powBits, byte[] msg, byte[] pow);
        /**
         * Last native in the bridge; its Java wrapper is Kata.searchBatchMult, with the same
         * argument order.
         */
        public static native String searchBatchMult(String curveName, byte[] privateKeyA, String big_a, String big_c_r);
    }
}
