package cn.zenmetix.viral.encrypt;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * AES Encryption 클래스. 암호문 포맷은 Base64 문자열이다.
 * 
 */
public class AesEncrypt
{
    private static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY_HERE";
    static byte [] ivSpec1 = new byte[16]; // 0으로 채워진 16바이트 배열

    private static final String CIPHER_GETINSTANCE = "AES/ECB/PKCS7Padding";
    private static final String ALGORITHM = "AES";
    private static Cipher CIPHER_ENCODER = null;
    private static Cipher CIPHER_DECODER = null;
    
    // 인코더 또는 디코더 생성
    private static synchronized Cipher getCipherInstance(boolean bDirEnc) throws GeneralSecurityException, IOException
    {
        synchronized (ALGORITHM)
        {
            try {
            	// 생성조건 : 인코더 또는 디코더가 NULL일 경우.
                if (CIPHER_ENCODER == null || CIPHER_DECODER == null) {
                    // instance 생성 
                    CIPHER_ENCODER = Cipher.getInstance(CIPHER_GETINSTANCE, "BC");
                    CIPHER_DECODER = Cipher.getInstance(CIPHER_GETINSTANCE, "BC");
							
                    // 사용할 key를 32길이 0으로 초기화 한다.
                    byte[] encKey = new byte[32];
                    // ENCRYPTION_KEY 문자열을 UTF-8로 바이트배열로 가져옴.
                    byte[] tmpKeyData = ENCRYPTION_KEY.getBytes("UTF-8");

                    int nMinKeyLen = tmpKeyData.length; // 32보다 짧다면 짧은 그만큼만 카피        
                    if (nMinKeyLen > encKey.length) {
                        nMinKeyLen = encKey.length; // 32 길이 세트                
                    }
                    // 키 데이터를 최대 32바이트까지 encKey 앞부분에 복사
                    System.arraycopy(tmpKeyData, 0, encKey, 0, nMinKeyLen);
						
                    SecretKeySpec skey = new SecretKeySpec(encKey, ALGORITHM);
						
                    new IvParameterSpec(ivSpec1);
						
                    // 암호화 및 복호화를 하기 위해 두개의 인스턴스를 생성 하고 Key 값을 설정함.
                    CIPHER_ENCODER.init(Cipher.ENCRYPT_MODE, skey);
                    CIPHER_DECODER.init(Cipher.DECRYPT_MODE, skey);
                }
            } catch (Exception e) {
                e.printStackTrace();
                CIPHER_ENCODER = null; // 다음 호출에서 다시 생성
                throw new GeneralSecurityException(e);
            }
        }
		
        return bDirEnc ? CIPHER_ENCODER : CIPHER_DECODER;
    }
	
    
    /**
     * 문자열을 암호화
    * @param str
    * @throws IOException
    */
	public static synchronized String encrypt(String str) throws IOException, NoSuchAlgorithmException,
			GeneralSecurityException {
		byte[] origBytes = getCipherInstance(true).doFinal(str.getBytes("UTF-8"));
		
		return Base64.encodeToString(origBytes, Base64.DEFAULT);
	}

	
	/**
	 * 문자열을 복호화
	 * 
	 * @param str
	 */
	public static synchronized String decrypt(String str) throws IOException,
			NoSuchAlgorithmException, GeneralSecurityException {
        byte[] decodeByte = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
        byte[] orgByte = getCipherInstance(false).doFinal(decodeByte);
        
        String result = new String(orgByte, "UTF-8");
		
		return result;
	}
}
