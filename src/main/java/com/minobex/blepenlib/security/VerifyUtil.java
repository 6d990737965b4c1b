/*
 * Checks a signed XML license against the running app, and filters touch points for a pen stream.
 * checkValidate removes the signature element from the raw text with subStringSign and parses the
 * full text with strToXml. It checks the RSA signature of the stripped text with verify, using the
 * embedded hex public key. It then compares bundleId with the package name, requires authId and
 * secret to be present, and checks expiredDate. Both touch filters share the static isFirst, m_iX
 * and m_iY, so calls to one change the state the other sees.
 */
package com.minobex.blepenlib.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VerifyUtil {

    /**
     * 公钥
     */
    public static final String publicKey =
            "30819D300D06092A864886F70D010101050003818B0030818702818100B65392DE9F8FB338818C038E1C67BB15"
                    + "59D6AA72346C96E0F32576ED915D1B0B633C91660C52CE9F84D5EFAA8AE358B6F44DCDB1E160E23B3F64998FD7137F77C8"
                    + "8F8E83FB82E84073469D8F406B4FD58F34717E44DE0AC7B5B8E394C56A5E6FD36C07429018FD799CC4FAB7EBB40157FA47D"
                    + "BFB4EC7D0A06B78A32F0F453D4B020111";
    private static final String ALGORITHM = "RSA";
    private static final String SIGN_ALGORITHMS = "SHA1WithRSA";

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte is masked to 0..255 and written as its high nibble, then its low nibble, in
     * uppercase, e.g. 0x3C becomes "3C", so the output is twice the input length.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Event codes passed to the touch filters; only event_down is compared, so any other value is
     * treated as a point.
     */
    public static int event_up = -2;
    public static int event_down = -1;
    public static int event_coord = 0;

    /**
     * Largest allowed jump, in coordinate units, on either axis between consecutive accepted
     * points in checkExceptionPointNew.
     */
    static int MAX_VALUE_DISTANCE = 350;
    static boolean m_bfMaxDistanceCheck = false;
    static int m_iX, m_iY;
    private static boolean isFirst = false;
    /**
     * The first point after a down event is dropped (false) and its coordinates are recorded;
     * every other call returns true, e.g. down→true, move→false, move→true.
     */
    public static synchronized boolean checkExceptionPoint(int event, int x, int y) {
        if (event == event_down) {
            isFirst = true;
        } else {
            if(isFirst) {
                m_iX = x;
                m_iY = y;
                isFirst = false;
                return false;
            }
        }
        return true;
    }
    /**
     * Drops the first point after down, like checkExceptionPoint, then rejects a point that jumps
     * too far from the last accepted one, e.g. last (100,100), new (500,120): |100−500|=400>350
     * gives false. A rejection clears the check flag and leaves m_iX/m_iY unchanged, so the next
     * point is accepted without a distance test and becomes the new reference.
     */
    public static synchronized boolean checkExceptionPointNew(int event, int x, int y) {
        if (event == event_down) {
            isFirst = true;
        } else {
            if(isFirst) {
                m_iX = x;
                m_iY = y;
                isFirst = false;
                return false;
            } else {
                // 터치가 끊기지 않는 상황에서 MAX_VALUE_DISTANCE 이상 움직이면 실패 처리
                if(m_bfMaxDistanceCheck) {
                    if(Math.abs(m_iX - x) > MAX_VALUE_DISTANCE ||
                            Math.abs(m_iY - y) > MAX_VALUE_DISTANCE) {
                        m_bfMaxDistanceCheck = false;

                        return false;
                    }
                }
                m_iX = x;
                m_iY = y;
                m_bfMaxDistanceCheck = true;
                return true;
            }
        }
        return true;
    }

    /**
     * Returns true only when every check below passes; any thrown exception, including a missing
     * element, yields false.
     */
    public static boolean checkValidate(Context context, byte[] data) {
        try {

            if (context == null)
                return false;

            if (data == null || data.length == 0)
                return false;

            // The signed text is the raw XML minus the signature tag and its indentation, while
            // the full text is parsed so the signature value can still be read.
            String xml = VerifyUtil.subStringSign(new String(data));
            Document doc = VerifyUtil.strToXml(new String(data));
            if (doc == null) {
                return false;
            }

            Element root = doc.getDocumentElement();
            // If no signature element exists, item(0) is null and the cast dereference throws,
            // which the catch turns into false.
            NodeList signatureList = root.getElementsByTagName("signature");
            //verify signature with public key
            if (!VerifyUtil.verify(xml, VerifyUtil.publicKey,
                    ((Element) signatureList.item(0)).getAttribute("value"))) { //signature compare
                return false;
            }


            NodeList bundleList = root.getElementsByTagName("bundleId");
            String bundleStr = "";
            // A missing or empty bundleId element fails validation here, before the package-name
            // comparison.
            if (bundleList != null) {
                Element bundle = (Element) bundleList.item(0);
                if (bundle != null && bundle.getFirstChild() != null) {
                    bundleStr = bundle.getFirstChild().getNodeValue();
                } else {
                    return false;
                }
            }

            if (!(context.getPackageName()).equals(bundleStr)) { //compare appId
                return false;
            }

            //check authorize
            Element bundle = null;
            String authIdStr = null;
            NodeList authIdList = root.getElementsByTagName("authId");
            if (authIdList != null) {
                bundle = (Element) authIdList.item(0);
                if (bundle != null && bundle.getFirstChild() != null) {
                    authIdStr = bundle.getFirstChild().getNodeValue();
                }
            }

            String secretStr = null;
            NodeList secretList = root.getElementsByTagName("secret");
            if (secretList != null) {
                bundle = (Element) secretList.item(0);
                if (bundle != null && bundle.getFirstChild() != null) {
                    secretStr = bundle.getFirstChild().getNodeValue();
                }
            }

            // Both values must be non-empty; their contents are not otherwise checked here.
            if (TextUtils.isEmpty(authIdStr) || TextUtils.isEmpty(secretStr))
                return false;

            //check expiry date
            Element expiredElement = (Element) (root
                    .getElementsByTagName("expiredDate").item(0));
            // A missing expiredDate element or text node throws and ends in false.
            String expiredDateStr = expiredElement.getFirstChild().getNodeValue();

            Calendar expireCalendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
            expireCalendar.setTime(sdf.parse(expiredDateStr));
            // Adding one day moves the cutoff to the midnight after the expiry day D, so the
            // license stays valid through all of D and fails from the start of D+1.
            expireCalendar.add(Calendar.DATE, 1);

            if (!expireCalendar.after(Calendar.getInstance())) { //authorize check
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Two hex characters make each byte and an odd trailing character is ignored; "FF" parses to
     * 255 and the cast gives -1, while a non-hex pair throws NumberFormatException.
     */
    public static final byte[] hexStrToBytes(String s) {
        byte[] bytes;
        bytes = new byte[s.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer
                    .parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }

    /**
     * Reads with the platform default charset and echoes to standard output, skipping '\r', while
     * the returned text keeps every character; on an error it returns whatever was read before it.
     */
    public static String readFileByChars(String fileName) {
        File file = new File(fileName);
        Reader reader = null;
        StringBuffer validateKeyBuffer = new StringBuffer();
        try {
            System.out.println("以字符为单位读取文件内容，一次读一个字节：");
            // 一次读一个字符
            reader = new InputStreamReader(new FileInputStream(file));
            int tempchar;
            while ((tempchar = reader.read()) != -1) {
                // 对于windows下，\r\n这两个字符在一起时，表示一个换行。
                // 但如果这两个字符分开显示时，会换两次行。
                // 因此输出时省略\r。
                validateKeyBuffer.append((char) tempchar);
                if (((char) tempchar) != '\r') {
                    System.out.print((char) tempchar);
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return validateKeyBuffer.toString();
    }

    /**
     * Returns null when parsing fails; if the DOCTYPE feature is unsupported, parsing still
     * proceeds without it.
     */
    public static Document strToXml(String xmlStr) {
        StringReader xmlReader = new StringReader(xmlStr);
        InputSource xmlSource = new InputSource(xmlReader);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止DOCTYPE和实体展开，防止外部实体注入
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // 解析器不支持该特性
        }
        dbf.setExpandEntityReferences(false);
        Document xmldoc = null;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            xmldoc = db.parse(xmlSource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmldoc;
    }

    /**
     * Assumes a self-closing tag: it takes the first "<signature" up to the following "/>". A
     * missing tag gives index -1 and substring throws.
     */
    public static String subStringSign(String xml) {
        String signInfo = "";
        int startIndex = xml.indexOf("<signature");
        int endIndex = xml.indexOf("/>", startIndex);
        String signTag = xml.substring(startIndex, endIndex + 2);
        try {
            // The CRLF prefix plus four spaces is tried first. If that exact text is absent, the
            // LF variant is used, and if that is absent too, replace removes nothing and the tag
            // stays in the verified text.
            signInfo = new String(new byte[]{'\r', '\n', ' ', ' ', ' ', ' '}, "utf-8")
                    + signTag; // CRLF line ending
            if (xml.indexOf(signInfo) == -1) {
                signInfo = new String(new byte[]{'\n', ' ', ' ', ' ', ' '}, "utf-8")
                        + signTag; // LF line ending
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return xml.replace(signInfo, "");
    }

    /**
     * Checks a SHA1withRSA signature over data.getBytes() in the default charset. The signature is
     * hex, and lower-casing it does not change the result because parseInt accepts either case.
     * Any failure in key decoding or verification returns false.
     */
    @SuppressLint("DefaultLocale")
    public static boolean verify(String data, String publicKeyStr,
                                 String signStr) {
        boolean flag = false;
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(
                    hexStrToBytes(publicKeyStr));
            KeyFactory factory = KeyFactory.getInstance(ALGORITHM);
            RSAPublicKey publicKey = (RSAPublicKey) factory.generatePublic(spec);
            Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
            signature.initVerify(publicKey);
            signature.update(data.getBytes());
            flag = signature.verify(hexStrToBytes(signStr.toLowerCase()));
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }


}
