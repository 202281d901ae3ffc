/*
 * Provides RSA key generation, Base64 export of keys, parsing of X.509 public and PKCS#8 private
 * keys, and single-block encrypt and decrypt calls. Every Cipher is created from the BouncyCastle
 * provider held in a static field. The padding comes from a per-thread flag set through setOAEP
 * and read by getRSAPadding(), except in the three-argument decryptByKey, where a string argument
 * chooses it. Failures reach callers as KDException with the bos.EncryptException code and a
 * localized message.
 */
package kd.bos.login.utils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.resource.Resources;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAUtils {
	/**
	 * Component name and resource keys passed to Resources.getString to look up localized error
	 * text; the Chinese literals next to them are the default messages.
	 */
	private static final String 	BOS_LOGIN="bos-login";
	private static final String 	RSA_UTILS_1="RSAUtils_1";
	private static final String 	PRAR_KEY_PAIR_NO_EMPTY="参数keyPair不能为空";
	private static final String 	PRAR_KEYS_NO_EMPTY="参数keys不能为空";
	private static final String 	RSA_UTILS_2="RSAUtils_2";
	private static final String 	PARA_KEY_NO_EMPTY="参数key不能为空";
	private static final String 	RSA_UTILS_9="RSAUtils_9";
	private static final String RSA_ECB_PCKCS1_PADDING = "RSA/ECB/PKCS1Padding";
	private static final String RSA_ECB_OAEP_PADDING = "RSA/ECB/OAEPPadding";
    private static final Logger logger = Logger.getLogger(RSAUtils.class);
    /**
     * The error code becomes "bos.EncryptException", and its "%s" format is filled by the
     * localized message given to each KDException.
     */
    private static final ErrorCode ENCRYPT_Exception = bosException("EncryptException", "%s");
    /**
     * Holds one value per thread, so a setOAEP call affects only later cipher calls on the same
     * thread and stays in effect there until setOAEP is called again.
     */
    private static ThreadLocal<Boolean> OAEPContext = new ThreadLocal<>();
    private static final ErrorCode bosException(String errorCode, String message) {
    	return new ErrorCode("bos." + errorCode, message);
    }

    //供调用方按线程选择RSA填充方式:
    //如果调用了setOAEP(true)，那么RSA的padding:RSA/ECB/OAEPPadding,如果调用了setOAEP(false)或不使用，则RSA的padding:RSA/ECB/PKCS1Padding
    public static void setOAEP(Boolean isTrue){
		// Passing null is allowed and reads back as false in isOAEP.
		OAEPContext.set(isTrue);
	}

	public static boolean isOAEP(){
		boolean isOAEP = false;
		// An unset or null entry means PKCS#1 padding; the non-null check is needed because
		// unboxing a null Boolean would throw NullPointerException.
		if(OAEPContext.get() != null){
			isOAEP = OAEPContext.get();
		}
		return isOAEP;
	}
    
    /**
     * Cipher.getInstance receives this provider object directly, while the KeyFactory lookups
     * below use the provider list by algorithm name.
     */
    private static Provider provider = new BouncyCastleProvider();
    static {
        // Runs once when the class loads, which registers BouncyCastle in the JVM-wide provider
        // list.
        Security.addProvider(provider);
    }

    /**
     * 生成密钥对
     * @return
     */
    public static KeyPair generateKeyPair() {
        try {
            // 生成密钥对
            SecureRandom random = new SecureRandom();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
            // 2048 bits is the default and is passed as the fallback to the tenant property
            // lookup; outside a request context no lookup happens and 2048 is used.
            Integer length = 2048;
			if (RequestContext.get() != null) {
				length =SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "rsa_generatekeypair_length",length);
			}
            generator.initialize(length, random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            logger.error("生成keypair错误", e);
            throw new KDException(e, ENCRYPT_Exception,Resources.getString("生成keypair错误 ", "RSAUtils_0",BOS_LOGIN));
        }
    }

    /**
     * 得到公钥的Base64字符串
     * @param keyPair
     * @return
     */
    public static String generateBase64PublicKey(KeyPair keyPair)throws KDException {
    	if(keyPair==null){
    		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEY_PAIR_NO_EMPTY, RSA_UTILS_1,BOS_LOGIN));
    	}
        // The cast throws ClassCastException if the pair does not hold an RSA public key.
        PublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // getEncoded returns the X.509 SubjectPublicKeyInfo DER bytes, so the result can be read
        // back with getPublicKey(String) or getPublicKeyBase64.
        return new String(Base64.encodeBase64(publicKey.getEncoded()));
    }

    /**
     * 得到密钥字节数组的Base64字符串
     * @param keys
     * @return
     */
    public static String generateBase64Key(byte[] keys)throws KDException {
    	if(keys==null){
    		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
    	}
        return new String(Base64.encodeBase64(keys));
    }

    /**
     * 根据Base64的密文和密钥对信息解密得到的解密数据
     * @param string
     * @param keyPair
     * @return
     */
    public static String decryptBase64(String string, KeyPair keyPair) {
        // Base64-decodes the text and decrypts it with the pair's private key under the thread's
        // padding; the platform default charset turns the text into bytes and the plaintext bytes
        // back into a String.
        return new String(decryptByPrivateKey(keyPair, Base64.decodeBase64(string.getBytes())));
    }

    /**
     * 根据密文和私钥信息解密得到的解密数据
     * @param keyPair
     * @param byteArray
     * @return
     */
    private static byte[] decryptByPrivateKey(KeyPair keyPair, byte[] byteArray) {
    	try{
    		// Every method here follows the same pattern: a KDException from the null check is
    		// logged at info and rethrown unchanged, while any other failure is logged at error
    		// and wrapped with its own resource key.
    		if(keyPair==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEY_PAIR_NO_EMPTY, RSA_UTILS_1,BOS_LOGIN));
            }
    		// A new Cipher is made per call, so no Cipher instance is shared between threads.
    		Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            PrivateKey privateKey = keyPair.getPrivate();
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // doFinal handles exactly one RSA block; with a 2048-bit key the ciphertext must be
            // 256 bytes, and anything else fails and is wrapped as RSAUtils_3.
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info( e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error( "decryptByPrivateKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("decryptByPrivateKey错误", "RSAUtils_3",BOS_LOGIN));
		}
    }
    
    /**
     * Reads the thread-local flag, so the mode depends on the most recent setOAEP call on the
     * calling thread.
     */
    private static String getRSAPadding(){
    	if(isOAEP()){
    		return RSA_ECB_OAEP_PADDING;

    	}
    	return RSA_ECB_PCKCS1_PADDING;
    }
    /**
     * 根据密文和密钥信息解密得到的解密数据
     * @param keys
     * @param byteArray
     * @return
     */
    public static byte[] decryptByKey(Key keys, byte[] byteArray) {
    	// Accepts any Key, so the same method decrypts with a private key, or with a public key
    	// when the data was encrypted by encryptByPrivateKey.
    	try{
    		if(keys==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            cipher.init(Cipher.DECRYPT_MODE, keys);
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info(e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("decryptByKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("decryptByKey错误", "RSAUtils_4",BOS_LOGIN));
		}
    }

    /**
     * 根据密文和私钥字节数组信息解密得到的解密数据
     * @param keys
     * @param byteArray
     * @return
     */
    private static byte[] decryptByPrivateKey(byte[] keys, byte[] byteArray) {
    	try{
    		if(keys==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            // The bytes must be PKCS#8 DER; a parse failure arrives as a KDException from
            // getPrivateKey and is rethrown by the handler below without a second wrap.
            PrivateKey privateKey = getPrivateKey(keys);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info(e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("decryptByPrivateKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("decryptByPrivateKey错误", "RSAUtils_3",BOS_LOGIN));
		}
    }

    /**
     * 根据密钥对信息对数据公钥加密
     * @param keyPair
     * @param byteArray
     * @return
     */
    public static byte[] encryptByPublickKey(KeyPair keyPair, byte[] byteArray) {
    	try{
    		if(keyPair==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEY_PAIR_NO_EMPTY, RSA_UTILS_1,BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            PublicKey publicKey = keyPair.getPublic();
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // Input must fit one block: with PKCS#1 padding and a 2048-bit key that is at most 245
            // bytes (256 minus 11); longer input fails and is wrapped as RSAUtils_5.
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info( e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("encryptByPublickKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("encryptByPublickKey错误", "RSAUtils_5",BOS_LOGIN));
		}
    }

    /**
     * 根据密钥对信息对数据私钥加密
     * @param keyPair
     * @param byteArray
     * @return
     */
    public static byte[] encryptByPrivateKey(KeyPair keyPair, byte[] byteArray) {
    	try{
    		if(keyPair==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEY_PAIR_NO_EMPTY, RSA_UTILS_1,BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            PrivateKey privateKey = keyPair.getPrivate();
            // Encrypting with the private key produces output that only the matching public key
            // reverses, for example through decryptByKey.
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info(e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("encryptByPrivateKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("encryptByPrivateKey错误", "RSAUtils_6",BOS_LOGIN));
		}
    }

    /**
     * 根据密钥信息对数据加密
     * @param keys
     * @param byteArray
     * @return
     */
    public static byte[] encryptByKey(Key keys, byte[] byteArray) {
    	try{
    		if(keys==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
            }
            Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
            // Encrypts with whatever key is given, public or private; the output length always
            // equals the key's modulus size, 256 bytes for 2048 bits.
            cipher.init(Cipher.ENCRYPT_MODE, keys);
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info( e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("encryptByKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("encryptByKey错误", "RSAUtils_7",BOS_LOGIN));
		}
    }

    /**
     * Parses PKCS#8 DER private key bytes on each call and encrypts one block with the thread's
     * padding; errors are wrapped as RSAUtils_8.
     */
    public static byte[] encryptByPrivateKey(byte[] keys, byte[] byteArray) {
    	  try{
    		  if(keys==null){
          		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
              }
              Cipher cipher = Cipher.getInstance(getRSAPadding(), provider);
              cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(keys));
              return cipher.doFinal(byteArray);
      	}catch(KDException e){
      		logger.info( e.getMessage());
      		throw e;
      	}catch (Exception e) {
      		logger.error( "encryptByprivateKey异常", e);
  			throw new KDException(e, ENCRYPT_Exception,Resources.getString("encryptByprivateKey错误", "RSAUtils_8",BOS_LOGIN));
  		}
	}

    /**
     * 得到公钥对象
     * @param key
     * @return
     * @throws KDException
     */
    public static PublicKey getPublicKey(String key) throws KDException {
    	try{
    		if(key==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PARA_KEY_NO_EMPTY, RSA_UTILS_9,BOS_LOGIN));
            }
            // The string is Base64-decoded and then parsed as X.509 DER, like getPublicKeyBase64.
            byte[] keyBytes = Base64.decodeBase64(key);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            // The KeyFactory comes from the registered provider list rather than the provider
            // field.
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
    	}catch(KDException e){
    		logger.info( e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("getPublicKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("getPublicKey错误", "RSAUtils_10",BOS_LOGIN));
		}
    }

    /**
     * 得到公钥对象
     *
     * @param keyBytes
     * @return
     * @throws KDException
     */
    public static PublicKey getPublicKey(byte[] keyBytes) throws KDException {
        try {
            // Takes raw X.509 DER bytes with no Base64 step; every failure is wrapped with
            // resource key RSAUtils_10.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            logger.error("getPublicKey异常", e);
            throw new KDException(e, ENCRYPT_Exception, Resources.getString("getPublicKey错误", "RSAUtils_10", BOS_LOGIN));
        }
    }

    /**
     * 得到公钥对象
     * @param key
     * @return
     * @throws KDException
     */
    public static PublicKey getPublicKeyBase64(String key) throws KDException {
    	try{
    		if(key==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PARA_KEY_NO_EMPTY, RSA_UTILS_9,BOS_LOGIN));
            }
            byte[] keyBytes = Base64.decodeBase64(key);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
    	}catch(Exception e){
    		logger.error( "getPublicKeyBase64异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("getPublicKeyBase64错误", "RSAUtils_11",BOS_LOGIN));
    	}
    }

    /**
     * 私钥解析Base64 : PKCS8格式私钥
     * @param key
     * @return
     * @throws KDException
     */
    public static PrivateKey getPrivateKey(String key)throws KDException {
        try {
            // The string must be Base64 of PKCS#8 DER; any decode or parse failure becomes a
            // KDException with resource key RSAUtils_12.
            byte[] keyBytes = Base64.decodeBase64(key);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
        	logger.error( "getPrivateKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("getPrivateKey错误", "RSAUtils_12",BOS_LOGIN));
        }
    }

    /**
     * 私钥解析字节数组 : PKCS8格式私钥
     * @param keyBytes
     * @return
     * @throws KDException
     */
    public static PrivateKey getPrivateKey(byte[] keyBytes)throws KDException {
        try {
            // Expects raw PKCS#8 DER bytes; generateBase64Key on PrivateKey.getEncoded() gives the
            // Base64 form that getPrivateKey(String) reads back.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(keySpec);
        } catch (Exception e) {
        	logger.error( "getPrivateKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("getPrivateKey错误", "RSAUtils_12",BOS_LOGIN));
        }
    }

    /**
     * 私钥解析Base64 : PKCS8格式私钥
     * @param key
     * @return
     * @throws KDException
     */
    public static PrivateKey getPrivateKeyBase64(String key)throws KDException{
    	PrivateKey privateKey=null;
    	try{
    		if(key==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PARA_KEY_NO_EMPTY, RSA_UTILS_9,BOS_LOGIN));
            }
            byte[] keyBytes = Base64.decodeBase64(key);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
            return privateKey;
    	}catch (Exception e) {
    		logger.error( "getPrivateKeyBase64异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("getPrivateKeyBase64错误", "RSAUtils_13",BOS_LOGIN));
		}
    }

    /**
     * 根据密文和密钥信息解密得到的解密数据(rsaPadding为oaep时用RSA/ECB/OAEPPadding，否则用RSA/ECB/PKCS1Padding)
     * @param keys
     * @param byteArray
     * @return
     */
    public static byte[] decryptByKey(Key keys, byte[] byteArray, String rsaPadding) {
    	try{
    		if(keys==null){
        		throw new KDException(ENCRYPT_Exception,Resources.getString(PRAR_KEYS_NO_EMPTY, RSA_UTILS_2,BOS_LOGIN));
            }
            // The padding comes from the argument alone and the thread-local flag is ignored for
            // this call.
            Cipher cipher = Cipher.getInstance(getRSAPadding(rsaPadding), provider);
            cipher.init(Cipher.DECRYPT_MODE, keys);
            return cipher.doFinal(byteArray);
    	}catch(KDException e){
    		logger.info(e.getMessage());
    		throw e;
    	}catch (Exception e) {
    		logger.error("decryptByKey异常", e);
			throw new KDException(e, ENCRYPT_Exception,Resources.getString("decryptByKey错误", "RSAUtils_4",BOS_LOGIN));
		}
    }

	private static String getRSAPadding(String rsaPadding) {

		// Only the exact lowercase string "oaep" selects OAEP; "OAEP", null or any other value
		// gives PKCS#1, and the constant-first equals keeps a null argument from throwing.
		if("oaep".equals(rsaPadding))
			return RSA_ECB_OAEP_PADDING;
		return RSA_ECB_PCKCS1_PADDING;
	}
}
