/*
 * Exposes a set of cryptographic operations to React Native JavaScript as promise-based methods,
 * each forwarding to a method called on Kata. Arguments that arrive as JS arrays are turned into
 * Java byte arrays or string lists before the call. Byte-array, list and map results are turned
 * back into JS arrays and objects. Every exposed method has the same shape: convert the arguments,
 * call Kata, then resolve with the result or reject with a code naming the method when an
 * Exception is thrown. The native library is loaded once, when the class is initialized, before
 * any method can run.
 */
package com.quabeto;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RNKataModule extends ReactContextBaseJavaModule {
    static {
        // Runs once at class initialization; Android resolves the name to libquabeto.so. If
        // loading fails, an UnsatisfiedLinkError is thrown during initialization, so the module
        // cannot be constructed at all.
        System.loadLibrary("quabeto");
    }

    private final ReactApplicationContext reactContext;

    public RNKataModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    // Converts a byte array into a JS array of signed 8-bit integers.
    private static WritableArray i8Tobytes(byte[] buff) {
        // Each byte is widened to an int with its sign kept, so 0xFF arrives in JS as -1 and 0x7F
        // as 127; a zero-length array gives an empty JS array.
        WritableArray out = new WritableNativeArray();
        for (int i = 0; i < buff.length; i++) {
            out.pushInt(buff[i]);
        }
        return out;
    }
    private static ArrayList<String> StringArrToArrayList(ReadableArray arr)
    {
        // Copies each element in order with getString, giving the list type the Kata calls take;
        // an empty JS array yields an empty list.
        ArrayList<String> out = new ArrayList<>();
        for (int i = 0; i < arr.size(); i++) {
            out.add(arr.getString(i));
        }
        return out;
    }
    private static ArrayList<byte[]> ByteArrToArrayList(ReadableArray arr)
    {
        // Expects a JS array whose every element is itself a number array; each inner array is
        // converted with bytes, keeping order and each inner length.
        ArrayList<byte[]> out = new ArrayList<byte[]>();
        for (int i = 0; i < arr.size(); i++) {
            out.add(bytes(arr.getArray(i)));
        }
        return out;
    }
    private static WritableArray ListBytesToNative(ArrayList<byte[]> list)
    {
        // Reverse direction of ByteArrToArrayList: a list holding two 33-byte arrays becomes a JS
        // array of two 33-int arrays, each int signed as in i8Tobytes.
        WritableArray set = new WritableNativeArray();
        for (byte[] bytes: list) {
            set.pushArray(i8Tobytes(bytes));
        }
        return set;
    }
    // Converts a JS array of integers into a byte array.
    private static byte[] bytes(ReadableArray buff) {
        byte[] out = new byte[buff.size()];
        for (int i = 0; i < out.length; i++) {
            // The cast keeps only the low 8 bits, so 200 and -56 both become byte 0xC8 and 256
            // becomes 0; values produced by i8Tobytes therefore come back unchanged.
            out[i] = (byte)buff.getInt(i);
        }
        return out;
    }
    private static WritableArray ListStrToNative(ArrayList<String> list) {
        // Keeps list order, so index i in JS matches index i of the Java list.
        WritableArray set = new WritableNativeArray();
        for (String str: list) {
            set.pushString(str);
        }
        return set;
    }
    private static WritableMap MapStrStrToNative(HashMap<String, String> map) {
        // HashMap iteration order is unspecified, so the order of keys seen in JS carries no
        // meaning; each key appears once, as in the map.
        WritableMap set = new WritableNativeMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            set.putString(entry.getKey(), entry.getValue());
        }
        return set;
    }

    @ReactMethod
    public static void aes_256_gcm_encrypt(String key, String iv, String aad, String plaintext, Promise promise) {
        // Catching Exception turns any failure into a rejection coded with this method's name.
        // Errors such as UnsatisfiedLinkError are not Exceptions, so they pass through and this
        // promise is left unsettled.
        try {
            promise.resolve(Kata.aes256GcmEncrypt(key , iv , aad , plaintext));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in aes_256_gcm_encrypt", e);
        }
    }

    @ReactMethod
    public static void aes_256_gcm_decrypt(String key, String iv, String ciphertext, Promise promise) {
        try {
            // All three inputs stay strings, with no byte conversion on this side; the value
            // Kata.aes256GcmDecrypt returns is resolved unchanged.
            promise.resolve(Kata.aes256GcmDecrypt(key , iv , ciphertext));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in aes_256_gcm_decrypt", e);
        }
    }

    @ReactMethod
    public static void ec_pem_encode_public(String curve, ReadableArray pubKey, Promise promise) {
        try {
            // pubKey arrives as numbers and is narrowed by bytes before Kata encodes it; the
            // result is resolved without conversion.
            promise.resolve(Kata.ecPemEncodePublic(curve , bytes(pubKey)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_pem_encode_public", e);
        }
    }

    @ReactMethod
    public static void ec_pem_decode(String content, Promise promise) {
        try {
            // Runs the other way from ec_pem_encode_public: text goes in and the raw bytes come
            // out as a signed-int JS array.
            promise.resolve(i8Tobytes(Kata.ecPemDecode(content)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_pem_decode", e);
        }
    }

    @ReactMethod
    public static void ec_compress(String curve, ReadableArray point, Promise promise) {
        try {
            // The point is converted inside the try, so an Exception thrown while reading the
            // argument array also ends in a rejection rather than escaping.
            promise.resolve(i8Tobytes(Kata.ecCompress(curve , bytes(point))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_compress", e);
        }
    }

    @ReactMethod
    public static void ec_uncompress(String curve, ReadableArray point, Promise promise) {
        try {
            promise.resolve(i8Tobytes(Kata.ecUncompress(curve , bytes(point))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_uncompress", e);
        }
    }

    @ReactMethod
    public static void ec_generate(String curve, Promise promise) {
        try {
            // Takes no byte input; the bytes Kata.ecGenerate returns go back as signed ints.
            promise.resolve(i8Tobytes(Kata.ecGenerate(curve)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_generate", e);
        }
    }

    @ReactMethod
    public static void ec_generate_pow(int difficult, String curve, Promise promise) {
        try {
            // difficult comes before curve here, the reverse of most methods in this module, and
            // Kata.ecGeneratePow receives them in that same order.
            promise.resolve(i8Tobytes(Kata.ecGeneratePow(difficult , curve)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_generate_pow", e);
        }
    }

    @ReactMethod
    public static void ec_generate_offline(int version, String curve, Promise promise) {
        try {
            // Same argument order as ec_generate_pow: the int comes first, then curve.
            promise.resolve(i8Tobytes(Kata.ecGenerateOffline(version , curve)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_generate_offline", e);
        }
    }

    @ReactMethod
    public static void ec_generate_derive_from_data(String key, String data, Promise promise) {
        try {
            // Both inputs are strings and there is no curve argument; only the result needs byte
            // conversion.
            promise.resolve(i8Tobytes(Kata.ecGenerateDeriveFromData(key , data)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_generate_derive_from_data", e);
        }
    }

    @ReactMethod
    public static void ec_restore_offline(String curve, ReadableArray blob, Promise promise) {
        try {
            // blob is narrowed to bytes and the restored bytes are widened back to signed ints.
            promise.resolve(i8Tobytes(Kata.ecRestoreOffline(curve , bytes(blob))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_restore_offline", e);
        }
    }

    @ReactMethod
    public static void ec_verify_pow(int difficult, String curve, ReadableArray blob, Promise promise) {
        try {
            // The Kata result is resolved directly without i8Tobytes, unlike the generators above.
            promise.resolve(Kata.ecVerifyPow(difficult , curve , bytes(blob)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_verify_pow", e);
        }
    }

    @ReactMethod
    public static void ec_pt_mul(String curve, ReadableArray scalar, ReadableArray in, boolean compress, Promise promise) {
        try {
            // scalar and in are converted separately and keep their own lengths; compress goes to
            // Kata.ecPtMul unchanged.
            promise.resolve(i8Tobytes(Kata.ecPtMul(curve , bytes(scalar) , bytes(in) , compress)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_pt_mul", e);
        }
    }

    @ReactMethod
    public static void ec_pub_from_priv(String curve, ReadableArray key, Promise promise) {
        try {
            // key is a number array here, unlike ec_sign, where the key is a string.
            promise.resolve(i8Tobytes(Kata.ecPubFromPriv(curve , bytes(key))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_pub_from_priv", e);
        }
    }

    @ReactMethod
    public static void ecies_encrypt(String curve, ReadableArray key, String plaintext, ReadableArray backgroud, Promise promise) {
        try {
            // key and backgroud are both converted to byte arrays while plaintext stays a string;
            // the Kata result is resolved as-is.
            promise.resolve(Kata.eciesEncrypt(curve , bytes(key) , plaintext , bytes(backgroud)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ecies_encrypt", e);
        }
    }

    @ReactMethod
    public static void ecies_decrypt(ReadableArray ciphertext, String curve, ReadableArray key, Promise promise) {
        try {
            // The argument order differs from ecies_encrypt: ciphertext comes first, then curve
            // and key.
            promise.resolve(Kata.eciesDecrypt(bytes(ciphertext) , curve , bytes(key)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ecies_decrypt", e);
        }
    }

    @ReactMethod
    public static void ec_hash_into_curve(String curve, ReadableArray blob, Promise promise) {
        try {
            // blob goes in as bytes and the resulting bytes come back as signed ints.
            promise.resolve(i8Tobytes(Kata.ecHashIntoCurve(curve , bytes(blob))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_hash_into_curve", e);
        }
    }

    @ReactMethod
    public static void ec_sign(String curve, String key, ReadableArray message, Promise promise) {
        try {
            // key is passed as a string while message is converted to bytes; the signature Kata
            // returns is resolved as a signed-int array.
            promise.resolve(i8Tobytes(Kata.ecSign(curve , key , bytes(message))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_sign", e);
        }
    }

    @ReactMethod
    public static void ec_verify(String curve, String pubkey, ReadableArray message, ReadableArray signature, Promise promise) {
        try {
            // message and signature both go through bytes; the value Kata.ecVerify returns is
            // resolved without conversion.
            promise.resolve(Kata.ecVerify(curve , pubkey , bytes(message) , bytes(signature)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_verify", e);
        }
    }

    @ReactMethod
    public static void ec_pair(String curve, ReadableArray scalar, ReadableArray in, Promise promise) {
        try {
            // Same conversions as ec_pt_mul but with no compress flag.
            promise.resolve(i8Tobytes(Kata.ecPair(curve , bytes(scalar) , bytes(in))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_pair", e);
        }
    }

    @ReactMethod
    public static void ec_get_pair_curve(String curve, Promise promise) {
        try {
            // Takes only the curve string and resolves Kata's value as it is returned.
            promise.resolve(Kata.ecGetPairCurve(curve));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_get_pair_curve", e);
        }
    }

    @ReactMethod
    public static void ec_verify_batch(String curve, ReadableArray messageset, ReadableArray keyset, ReadableArray signature, Promise promise) {
        try {
            // messageset is flattened into a single byte array by bytes, so it must be an array of
            // numbers. keyset and signature must be arrays of strings, each copied into its own
            // list.
            promise.resolve(Kata.ecVerifyBatch(curve , bytes(messageset) , StringArrToArrayList(keyset) , StringArrToArrayList(signature)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ec_verify_batch", e);
        }
    }

    @ReactMethod
    public static void ex_generate(String curve, int level, Promise promise) {
        try {
            // The list Kata.exGenerate returns becomes a nested JS array, with one inner
            // signed-int array for each entry.
            promise.resolve(ListBytesToNative(Kata.exGenerate(curve , level)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ex_generate", e);
        }
    }

    @ReactMethod
    public static void ex_from_priv(String curve, int level, ReadableArray privateKey, Promise promise) {
        try {
            // level is forwarded as an int and privateKey is narrowed to bytes before the call.
            promise.resolve(i8Tobytes(Kata.exFromPriv(curve , level , bytes(privateKey))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ex_from_priv", e);
        }
    }

    @ReactMethod
    public static void ex_from_parts(String curve, int level, ReadableArray blob1, ReadableArray blob2, int currentLevel, Promise promise) {
        try {
            // blob1 and blob2 are converted independently; level and currentLevel are separate
            // ints passed to Kata.exFromParts in the order given.
            promise.resolve(i8Tobytes(Kata.exFromParts(curve , level , bytes(blob1) , bytes(blob2) , currentLevel)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ex_from_parts", e);
        }
    }

    @ReactMethod
    public static void ex_unpack(ReadableArray packageData, int headKey, boolean compress, Promise promise) {
        try {
            // Resolves with a nested array, in the same shape as ex_generate; headKey and compress
            // are passed to Kata.exUnpack as given.
            promise.resolve(ListBytesToNative(Kata.exUnpack(bytes(packageData) , headKey , compress)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ex_unpack", e);
        }
    }

    @ReactMethod
    public static void ex_extract_pow(ReadableArray blob, Promise promise) {
        try {
            // One byte array goes in and one comes out, both crossing the bridge as signed ints.
            promise.resolve(i8Tobytes(Kata.exExtractPow(bytes(blob))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in ex_extract_pow", e);
        }
    }

    @ReactMethod
    public static void mpk_nonce_part(String curve, Promise promise) {
        try {
            // The string list from Kata becomes a JS string array in the same order.
            promise.resolve(ListStrToNative(Kata.mpkNoncePart(curve)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_nonce_part", e);
        }
    }

    @ReactMethod
    public static void mpk_nonce_part_given_private(String curve, String priv, Promise promise) {
        try {
            // Same output shape as mpk_nonce_part; priv is passed as a string.
            promise.resolve(ListStrToNative(Kata.mpkNoncePartGivenPrivate(curve , priv)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_nonce_part_given_private", e);
        }
    }

    @ReactMethod
    public static void mpk_nonce_combine(String curve, ReadableArray partNonceList, ReadableArray setPubnonce, ReadableArray setPoints, ReadableArray setPubkeys, Promise promise) {
        try {
            // All four ReadableArrays are string arrays, each copied into its own list before
            // Kata.mpkNonceCombine runs; the bytes it returns are resolved as signed ints.
            promise.resolve(i8Tobytes(Kata.mpkNonceCombine(curve , StringArrToArrayList(partNonceList) , StringArrToArrayList(setPubnonce) , StringArrToArrayList(setPoints) , StringArrToArrayList(setPubkeys))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_nonce_combine", e);
        }
    }

    @ReactMethod
    public static void mpk_sign_part(String curve, String pubkey, ReadableArray message, ReadableArray nonceCombined, String derivative, ReadableArray salt, Promise promise) {
        try {
            // nonceCombined is taken as a number array, the same shape mpk_nonce_combine resolves
            // with, so that output can be passed straight back; message and salt are converted the
            // same way.
            promise.resolve(Kata.mpkSignPart(curve , pubkey , bytes(message) , bytes(nonceCombined) , derivative , bytes(salt)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_sign_part", e);
        }
    }

    @ReactMethod
    public static void mpk_sig_combine(String curve, String nonce, ReadableArray partialSignatureList, ReadableArray setPoints, Promise promise) {
        try {
            // partialSignatureList and setPoints are string arrays; the combined signature comes
            // back as signed ints.
            promise.resolve(i8Tobytes(Kata.mpkSigCombine(curve , nonce , StringArrToArrayList(partialSignatureList) , StringArrToArrayList(setPoints))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_sig_combine", e);
        }
    }

    @ReactMethod
    public static void mpk_sig_verify(String curve, String publicKey, ReadableArray message, ReadableArray signature, Promise promise) {
        try {
            // The value Kata.mpkSigVerify returns is resolved without conversion.
            promise.resolve(Kata.mpkSigVerify(curve , publicKey , bytes(message) , bytes(signature)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in mpk_sig_verify", e);
        }
    }

    @ReactMethod
    public static void vsss_verify(String value, Promise promise) {
        try {
            // One string in, and Kata's value out unchanged.
            promise.resolve(Kata.vsssVerify(value));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_verify", e);
        }
    }

    @ReactMethod
    public static void vsss_generate(String curve, ReadableArray secret, int threshold, int valid, ReadableArray setQuestion, int salt, Promise promise) {
        try {
            // The map Kata.vsssGenerate returns becomes a plain JS object with string values.
            // secret must be a number array and setQuestion a string array.
            promise.resolve(MapStrStrToNative(Kata.vsssGenerate(curve , bytes(secret) , threshold , valid , StringArrToArrayList(setQuestion) , salt)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_generate", e);
        }
    }

    @ReactMethod
    public static void vsss_deal_json(String curve, int threshold, int total, ReadableArray setQuestion, Promise promise) {
        try {
            // Resolves with a JS string array in the order Kata.vsssDealJson returns its list.
            promise.resolve(ListStrToNative(Kata.vsssDealJson(curve , threshold , total , StringArrToArrayList(setQuestion))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_deal_json", e);
        }
    }

    @ReactMethod
    public static void vsss_share_from_subshares(ReadableArray setShare, Promise promise) {
        try {
            // Each share is a string; the Kata value is resolved without conversion.
            promise.resolve(Kata.vsssShareFromSubshares(StringArrToArrayList(setShare)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_share_from_subshares", e);
        }
    }

    @ReactMethod
    public static void vsss_reconstruct(ReadableArray setShare, Promise promise) {
        try {
            // Shares go in as strings and the reconstructed bytes come back as signed ints.
            promise.resolve(i8Tobytes(Kata.vsssReconstruct(StringArrToArrayList(setShare))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_reconstruct", e);
        }
    }

    @ReactMethod
    public static void vsss_hash(String curve, ReadableArray secret, ReadableArray salt, Promise promise) {
        try {
            // secret and salt are both narrowed to bytes before hashing; the bytes Kata returns go
            // back as signed ints.
            promise.resolve(i8Tobytes(Kata.vsssHash(curve , bytes(secret) , bytes(salt))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_hash", e);
        }
    }

    @ReactMethod
    public static void vsss_share_hash(String curve, ReadableArray li, Promise promise) {
        try {
            // li is a number array converted with bytes; the result is not converted.
            promise.resolve(Kata.vsssShareHash(curve , bytes(li)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_share_hash", e);
        }
    }

    @ReactMethod
    public static void vsss_share_hash_multi(String curve, String x, String y, String z, Promise promise) {
        try {
            // All four arguments are strings passed straight through to Kata.vsssShareHashMulti.
            promise.resolve(Kata.vsssShareHashMulti(curve , x , y , z));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_share_hash_multi", e);
        }
    }

    @ReactMethod
    public static void vsss_share_hash_multi_new_enc(String curve, String x, String y, String z, Promise promise) {
        try {
            // Same argument shape as vsss_share_hash_multi but forwarded to
            // Kata.vsssShareHashMultiNewEnc.
            promise.resolve(Kata.vsssShareHashMultiNewEnc(curve , x , y , z));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_share_hash_multi_new_enc", e);
        }
    }

    @ReactMethod
    public static void vsss_reconstruct_hash(ReadableArray setShare, Promise promise) {
        try {
            // Same conversions as vsss_reconstruct, calling Kata.vsssReconstructHash instead.
            promise.resolve(i8Tobytes(Kata.vsssReconstructHash(StringArrToArrayList(setShare))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_reconstruct_hash", e);
        }
    }

    @ReactMethod
    public static void vsss_unsafe_combine(String curve, ReadableArray Arr1, ReadableArray Arr2, Promise promise) {
        try {
            // Arr1 and Arr2 are string arrays copied into separate lists; the bytes Kata returns
            // come back as signed ints.
            promise.resolve(i8Tobytes(Kata.vsssUnsafeCombine(curve , StringArrToArrayList(Arr1) , StringArrToArrayList(Arr2))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_unsafe_combine", e);
        }
    }

    @ReactMethod
    public static void vsss_pub_combine(String curve, ReadableArray Arr1, ReadableArray Arr2, Promise promise) {
        try {
            // Same conversions as vsss_unsafe_combine, forwarded to Kata.vsssPubCombine.
            promise.resolve(i8Tobytes(Kata.vsssPubCombine(curve , StringArrToArrayList(Arr1) , StringArrToArrayList(Arr2))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_pub_combine", e);
        }
    }

    @ReactMethod
    public static void vsss_random_share(String curve, int threshold, int total, ReadableArray decoy, Promise promise) {
        try {
            // decoy is narrowed to bytes, and threshold and total are passed as ints; the result
            // is not converted.
            promise.resolve(Kata.vsssRandomShare(curve , threshold , total , bytes(decoy)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_random_share", e);
        }
    }

    @ReactMethod
    public static void vsss_create_share(String curve, String d, int threshold, int total, String raw, String x, String y, Promise promise) {
        try {
            // Every argument except the two ints is a string, so no array conversion happens here.
            promise.resolve(Kata.vsssCreateShare(curve , d , threshold , total , raw , x , y));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in vsss_create_share", e);
        }
    }

    @ReactMethod
    public static void generate_pow(int level, ReadableArray decoy, Promise promise) {
        try {
            // decoy goes through bytes, and the bytes Kata.generatePow returns go back as signed
            // ints.
            promise.resolve(i8Tobytes(Kata.generatePow(level , bytes(decoy))));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in generate_pow", e);
        }
    }

    @ReactMethod
    public static void verify_pow(int level, ReadableArray decoy, ReadableArray blob, Promise promise) {
        try {
            // decoy and blob are converted separately; the value Kata.verifyPow returns is
            // resolved directly.
            promise.resolve(Kata.verifyPow(level , bytes(decoy) , bytes(blob)));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in verify_pow", e);
        }
    }

    @ReactMethod
    public static void search_batch_mult(String curve, ReadableArray x, String y, String z, Promise promise) {
        try {
            // Only x is a number array; y and z are passed as strings.
            promise.resolve(Kata.searchBatchMult(curve , bytes(x) , y , z));
        } catch (Exception e) {
            promise.reject("ERR_RNKataModule in search_batch_mult", e);
        }
    }


    /**
     * "RNKata" is the key JavaScript uses to reach this module, as in NativeModules.RNKata, so
     * changing it breaks every JS caller.
     */
    @Override
    public String getName() {
        return "RNKata";
    }
}
