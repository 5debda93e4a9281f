/*
 * Encrypts and decrypts strings with an RSA key pair that the Android Keystore holds under one
 * fixed alias, creating the pair on first use. getInstance hands out one shared instance, whose
 * constructor loads the keystore and ensures the key exists before any cipher call. encryptString
 * cuts the string's bytes into pieces of 128 bytes or fewer, encrypts each piece with the public
 * key, joins the ciphertexts with chunkSeparator and Base64-encodes the result. decryptString
 * Base64-decodes, splits on the same separator and decrypts each piece with the private key. Every
 * failure is logged through SrsUtil and rethrown as a RuntimeException.
 */
package app.util;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Android Keystoreを利用して暗号化、復号化を行うクラス
 */
public class KeyStoreManager {

    /**
     * Keystoreのアクセスオブジェクト
     */
    private KeyStore keyStore;

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * 唯一のインスタンス
     */
    private static KeyStoreManager instance = null;

    /**
     * この実装での暗号化、復号化のチャンクの区切り文字
     */
    private final static byte[] chunkSeparator = "__CRLF__".getBytes();

    /**
     * load(null) initialises the keystore provider, which has no backing stream, and it must run
     * before containsAlias or getKey are used. Any failure ends in a RuntimeException, so no
     * half-built instance is ever stored.
     */
    private KeyStoreManager(Context c) {
        this.context= c;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            ensureKeyExists();
        }catch(Exception e) {
            e.printStackTrace();
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * 暗号化、復号化に使用する非対称鍵が存在しない場合に作成する
     */
    private void ensureKeyExists() {
        try {
            // The pair is generated only when the alias is absent, so later runs reuse the same
            // keys and values encrypted earlier stay readable.
            if(!keyStore.containsAlias("SNOW_REMOVE_SUPPORT")) {
                // 非対称鍵(RSA)のKeyStore上での作成
                KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // PKCS#1 padding here must match the "RSA/ECB/PKCS1Padding" transformation that
                // rsaDecrypt and rsaEncrypt request.
                KeyGenParameterSpec certSpec = new KeyGenParameterSpec.Builder("SNOW_REMOVE_SUPPORT", KeyProperties.PURPOSE_DECRYPT).
                        setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).
                        setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
                keyGenerator.initialize(certSpec);
                keyGenerator.generateKeyPair();
            }
        }catch(Exception e) {
            e.printStackTrace();
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Androidのkeystoreを用いて非対称鍵(RSA)の秘密鍵による復号を行う
     * @param data
     * @return
     */
    private byte[] rsaDecrypt(byte[] data) {
        byte[]res;
        try{
            // The private key is fetched with a null password; decrypting one ciphertext returns
            // the original plaintext piece.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey("SNOW_REMOVE_SUPPORT", null);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            res = cipher.doFinal(data);
        }catch(Exception e) {
            e.printStackTrace();
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
        return res;
    }

    /**
     * Androidのkeystoreを用いて非対称鍵(RSA)の公開鍵による暗号化を行う
     * @param data
     * @return
     */
    private byte[] rsaEncrypt(byte[] data) {
        byte[]res;
        try {
            // The public key comes from the certificate stored with the alias. With PKCS#1
            // padding, one call takes at most the key size in bytes minus 11; encryptString passes
            // pieces of 128 bytes or fewer.
            PublicKey publicKey = keyStore.getCertificate("SNOW_REMOVE_SUPPORT").getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            res = cipher.doFinal(data);
        }catch(Exception e) {
            e.printStackTrace();
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
        return res;
    }

    /**
     * 唯一のインスタンスを取得する
     * @param c
     * @return
     */
    public static KeyStoreManager getInstance(Context c) {
        // Only the first call constructs the instance; later calls only replace the stored
        // context.
        if(instance == null) {
            instance = new KeyStoreManager(c);
        }else{
            instance.context = c;
        }
        return instance;
    }

    /**
     * バイト列を区切りバイト列で分割する
     * @param input
     * @param splitter
     * @return
     */
    private List<byte[]> splitByDelimiter(byte[] input, byte[] splitter) {
        List<byte[]>res = new ArrayList<>();
        int offset = 0;
        // Tries every start position where the whole splitter still fits. On a match, the bytes
        // since the last cut become one piece and offset moves past the separator. For example
        // "AB__CRLF__CD" yields "AB" and "CD", and a leading separator yields an empty first
        // piece.
        for(int i = 0; i + splitter.length <= input.length; i++) {
            boolean isChunkSplitter = true;
            for(int j = 0; j < splitter.length; j++) {
                if(j == splitter.length - 1) {
                    if(input[i+j] != splitter[j]) {
                        isChunkSplitter = false;
                        break;
                    }
                }else {
                    if(input[i+j] != splitter[j]) {
                        isChunkSplitter = false;
                        break;
                    }
                }
            }
            if(isChunkSplitter) {
                byte[] buffer = Arrays.copyOfRange(input, offset, i);
                res.add(buffer);
                offset = i + splitter.length;
            }
        }
        // The tail after the last match is always added, so n separators give n+1 pieces, and
        // input with no separator comes back as one piece holding a copy of the whole input.
        byte[] buffer = Arrays.copyOfRange(input, offset, input.length);
        res.add(buffer);
        return res;
    }

    // 128バイト単位で暗号化する

    /**
     * 復号を行う
     * @param decrypted
     * @return
     */
    public String decryptString(String decrypted) {
        // Null or empty input returns "" without touching the keystore, matching what
        // encryptString returns for such input.
        if(decrypted == null || decrypted.length() == 0) {
            return "";
        }
        String res = null;

        try {
            byte[] buffer = Base64.decode(decrypted, Base64.NO_WRAP);
            // チャンクが1つだけの場合
            if(!(new String(buffer)).contains(new String(chunkSeparator))) {
                byte[] tempResult = rsaDecrypt(buffer);
                res =  new String(tempResult);
            }else {
                // チャンクに分割
                List<byte[]>buffers = splitByDelimiter(buffer, chunkSeparator);

                // 復号
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                // Pieces are decrypted one by one and their plaintexts are appended in the order
                // encryptString wrote them.
                for(byte[] chunk : buffers) {
                    byte[] decryptedChunkBuffer = rsaDecrypt(chunk);
                    dataStream.write(decryptedChunkBuffer);
                }
                // データ作成
                dataStream.flush();
                dataStream.close();
                byte[]data = dataStream.toByteArray();
                // Bytes are decoded into text only after all pieces are joined, so a multibyte
                // character cut at a 128-byte boundary is reassembled first.
                res =  new String(data);
            }
        }catch(Exception e) {
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
        return res;
    }

    /**
     * 暗号化を行うメソッド
     * @param encrypted
     * @return
     */
    public String encryptString(String encrypted) {
        if(encrypted == null || encrypted.length() == 0) {
            return "";
        }
        String res = null;
        try {
            List<byte[]> bytesList = new ArrayList<>();
            byte[] encBytes = encrypted.getBytes();

            // 保存文字列が小さい場合はそのまま暗号化
            if(encBytes.length <= 128) {
                res = Base64.encodeToString(rsaEncrypt(encrypted.getBytes()), Base64.NO_WRAP);
            }else{
                // 複数に分けて暗号化
                int fragCnt = (int) Math.ceil(encBytes.length / 128.0);
                for(int i = 0; i < fragCnt; i++) {
                    byte[] buffer = Arrays.copyOfRange(encBytes, i * 128 ,  encBytes.length >= (i + 1) * 128 ? (i + 1) * 128 :  encBytes.length);
                    bytesList.add(buffer);
                }
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                for(int i = 0; i < bytesList.size(); i++) {
                    byte[] dec = rsaEncrypt(bytesList.get(i));
                    dataStream.write(dec);
                    // The separator goes only between ciphertexts, never after the last, so
                    // splitting later gives back exactly fragCnt pieces.
                    if(i < bytesList.size() - 1) {
                        dataStream.write(chunkSeparator);
                    }
                }
                dataStream.flush();
                dataStream.close();
                // NO_WRAP keeps the Base64 on one line; decryptString decodes with the same flag.
                res = Base64.encodeToString(dataStream.toByteArray(), Base64.NO_WRAP);
            }
        }catch(Exception e) {
            SrsUtil.logException("AndroidKeyStoreManager", e);
            throw new RuntimeException(e.toString());
        }
        return res;
    }
}
