/*
 * Asks a web service whether this phone's line number is licensed and turns the reply into a
 * product code stored under "webproductcode" in the default shared preferences.
 * checkWebProductCode reads the number and builds a GET query with the SDK level, app version and
 * local IPv4 address. It then reads the XML reply and picks the code from its result, today and
 * end_day fields, using ProductCodeGenerator for a term that is still running. Progress and
 * failures go to LogTable through LogDatabaseHelper. The method returns an empty string on success
 * and a Japanese user-facing message otherwise.
 */
package org.galnelia.hiro7216.telandpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import common.licensing.product.code.ProductCodeGenerator;

class ProductCodeChecker {
	/**
	 * Shared by every call; the reply's today and end_day must be in year/month/day form with
	 * slashes or parse throws.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd" ) ;

	private String getPhoneNumber(Context context) {
		// getLine1Number can return null or an empty string when the number is unknown; the caller
		// treats both as failure.
		@SuppressLint("MissingPermission") String telNo = ((TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE)).getLine1Number();
		return telNo;
	}

	private boolean verifyPassword(String auth_pwd, String telNumber) throws NoSuchAlgorithmException  {
		// The expected password is the SHA-256 of the line number with a fixed suffix appended,
		// written as lowercase hex, and it is compared exactly, so letter case matters.
		String inputStr = telNumber + "SALT_PLACEHOLDER";
    	MessageDigest md;
		md = MessageDigest.getInstance("SHA-256");
		md.update(inputStr.getBytes());
	    StringBuilder sb = new StringBuilder();
	    for(byte b : md.digest()) {
	        // %02x keeps leading zeros, so a byte 0x0a becomes "0a" and every digest yields
	        // exactly 64 characters.
	        sb.append(String.format("%02x", b));
	    }
	    return auth_pwd.equals(sb.toString());
	}

	private String getLocalIpAddress() throws SocketException {
		for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();){
			NetworkInterface intf = en.nextElement();
			for(Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements();){
				InetAddress inetAddress = enumIpAddress.nextElement();
				String address = inetAddress.getHostAddress();
				if(!"127.0.0.1".equals(address) && !"0.0.0.0".equals(address)){
				   if(inetAddress instanceof Inet4Address){
					   return address;
				   }
				}
			}
		}
		return "127.0.0.1";
	}

	private String getAppVersionName(Context context) {
		PackageInfo packageInfo = null;
		try {
			// Looks up this app's own package by its fixed name; versionName is appended right
			// after "telandpc" in the query.
			packageInfo = context.getPackageManager().getPackageInfo("org.galnelia.hiro7216.telandpc", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}

	public String checkWebProductCode(Context context, String errMsg) {
    	HttpURLConnection urlConn = null;
    	String today = "";
    	String endday = "";
    	int mode_wk = 0;
		String errorMessage = "";
		String result_doc = "";
		String accessUrl2 = "";

		LogDatabaseHelper helper = new LogDatabaseHelper(context);

		try {
	    	String mTel = getPhoneNumber(context);
			if (mTel == null || mTel.equals(""))
			{
		    	errorMessage = "WEB認証の為の自電話番号が取得できません。";
				helper.insertLog("Error", errorMessage);
				return errorMessage;
			}
			String HTTP_URL = "http://auth.example/otaAuthPwd.php";
			// An empty errMsg selects the built-in endpoint and mode 0; any other value is used as
			// the endpoint URL itself and sets mode 1, which later requires the reply's auth_pwd
			// to match the number.
			if (errMsg.equals("")) {
				mode_wk = 0;
			}
			else {
				HTTP_URL = errMsg;
				mode_wk = 1;
			}

			// For SDK level 30 and version 1.2 the query reads
			// ?tel=<number>&osv=android30&unm=android&exv=telandpc1.2&cpn=android&ip=<address>,
			// with the number appended as returned by the phone.
			String phoneNumber = "?" + "tel=" + mTel;
			phoneNumber += "&osv=android" + Build.VERSION.SDK_INT;
			phoneNumber += "&unm=android";
			phoneNumber += "&exv=telandpc" + getAppVersionName(context);
			phoneNumber += "&cpn=android";
			phoneNumber += "&ip=" + getLocalIpAddress();

			accessUrl2 = HTTP_URL + phoneNumber;

			// The full URL goes into the log before connecting, so a later error row can be read
			// against the exact query sent.
			helper.insertLog("Info", "WEB認証を開始\n" + accessUrl2);
			urlConn = (HttpURLConnection) new URL(accessUrl2).openConnection();

			urlConn.setRequestMethod("GET");
			// Connect and read each wait at most 3000 ms; a timeout throws into the outer catch,
			// which logs it together with the URL.
			urlConn.setConnectTimeout(3000); 	// タイムアウト3秒
			urlConn.setReadTimeout(3000);
	        urlConn.setInstanceFollowRedirects(false);
	        urlConn.setRequestProperty("Accept-Language", "jp");
	        urlConn.setDoOutput(true); 			// 出力を行う
			urlConn.connect();

			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream(), "utf-8"))); 

				out.close();

		        BufferedReader br;
		        try {
		        	// getInputStream throws for status 400 and above; the catch below then logs
		        	// the code and message and returns a fixed message, while the finally still
		        	// disconnects.
		        	br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
			    }
		        catch (Exception e) {
					System.out.println(urlConn.getResponseCode() + " " + urlConn.getResponseMessage());
					new BufferedReader(new InputStreamReader(urlConn.getErrorStream(), "UTF-8"));
					
					errorMessage = "http access failed.(telInfoAccess)";
					errorMessage += "\nResponseCode=" + urlConn.getResponseCode() + "\nResponseMessage=" + urlConn.getResponseMessage();
					helper.insertLog("Error", errorMessage);
					errorMessage = "WEB認証のHTTP通信でエラーが発生しました";
					return errorMessage;
		        }
		        String s;
		        // Lines are re-joined with newlines, so the XML is rebuilt as text before being
		        // parsed.
		        while((s = br.readLine()) != null) {
		        	result_doc += s + "\n";
		        }
			 	br.close();
			}
			finally {
				try {
					urlConn.disconnect();
				} catch (Exception ignored) {}
			}


			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 外部エンティティを使うDOCTYPEを拒否する（未対応のパーサでは無視）
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {}
            DocumentBuilder builder = dbf.newDocumentBuilder();
    		Document doc = builder.parse(new ByteArrayInputStream(result_doc.getBytes("UTF-8")));
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            // evaluate returns an empty string for a missing node, so absent fields read as ""
            // rather than null, which the result and end_day checks rely on.
            String result = xpath.evaluate( "/splan/result/text()", doc);
            today = xpath.evaluate( "/splan/today/text()", doc);
            endday = xpath.evaluate( "/splan/end_day/text()", doc);
            String auth_pwd = xpath.evaluate( "/splan/auth_pwd/text()", doc);
        	// Only result 0 or 1 is accepted; any other value, including a missing field, throws
        	// and is logged with that value in the outer catch.
        	if (result.equals("0") || result.equals("1")) {
        		//正常
        	}
        	else {
        		throw new Exception("(result：" + result + ")");
        	}
        	String productCode = null;
        	// An empty end_day stores 888888888888 and a today after end_day stores 999999999999.
        	// In mode 1 a password mismatch stores 777777777777, and otherwise the generator
        	// builds a code from the number and end date. On the end day itself after is false, so
        	// a code is generated.
        	if (endday.equals("")) {
        		productCode = "888888888888";
        	}
        	else {
	        	Date dateToday = dateFormat.parse(today);
	        	Date date = dateFormat.parse(endday);
	        	if (dateToday.after(date)) {
	        		productCode = "999999999999";
	        	}
	        	else {
	        		if (mode_wk != 0) {
		    			if (!verifyPassword(auth_pwd, mTel)) {
		    				productCode = "777777777777";
		    			}
	        		}
	        		if (productCode == null) {
		    			ProductCodeGenerator pcGen = new ProductCodeGenerator();
		    			productCode = pcGen.generate(mTel, date);
	        		}
	        	}
        	}
    		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		// commit writes synchronously and is reached only when every step above succeeded, so
    		// any failure leaves the previously stored code in place.
    		defaultPreferences.edit().putString("webproductcode", productCode).commit();
		}
        catch (Exception e) {
			errorMessage = "http access failed.(CheckWebProductCode)";
			// Exceptions without a message fall back to toString, so the log row still names the
			// exception class.
			errorMessage += "\nerrorMessage=" + (e.getMessage() == null ? e.toString() : e.getMessage());
	     	errorMessage += "\naccessUrl=" + accessUrl2;
			helper.insertLog("Error", errorMessage);
			errorMessage = "WEB認証処理でエラーが発生しました";
	     	return errorMessage;
		}

		return "";

	}
}
