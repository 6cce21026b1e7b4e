/*
 * Wraps one native bridge object in a lazily created singleton and exposes typed getters. Each
 * getter calls jnictl with a fixed opcode, logs any failure through ErrorLogger, and returns an
 * empty, zero, null or default value in place of a failed result. The six build-property getters
 * cache their value in public fields. They first pass a system property name to native opcode 10
 * and fall back to the matching android.os.Build constant.
 */
package app.device2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.xclient.gdid.jni.Native;

import java.security.SecureRandom;

import app.device.ErrorLogger;

/**
 * 设备信息类
 */
public class DeviceInfo {
	/**
	 * Published through double-checked locking in getInstance; volatile makes a thread that sees a
	 * non-null reference also see the fully constructed object.
	 */
	public static volatile DeviceInfo instance;

	public Native nativeBridge = new Native();

	/**
	 * Cached build properties filled by the getters below; an empty value counts as not loaded, so
	 * a property that stays empty is looked up again on every call.
	 */
	public String manufacturer;
	public String productName;
	public String hardware;
	public String device;
	public String board;
	public String brand;

	public DeviceInfo(Context context) {

	}

	/**
	 * Only the first call constructs the object, and the constructor keeps nothing from the
	 * Context. The outer check skips locking once the instance exists. The inner check stops two
	 * threads that both passed the outer check from creating two objects.
	 */
	public static DeviceInfo getInstance(Context context) {
		if (instance == null) {
			synchronized (DeviceInfo.class) {
				if (instance == null) {
					instance = new DeviceInfo(context);
				}
			}
		}
		return instance;
	}

	/**
	 * 获取native字符串
	 */
	public String getNativeValue() {
		return nativeBridge.a();
	}

	/**
	 * 包装native调用，捕获异常
	 */
	public  Object invoke(int what, Object arg1, Object arg2, Object arg3) {
		// Any Throwable, including errors raised from native code, is logged and turned into null,
		// so null can mean a native null result or a failure.
		try {
			return nativeBridge.jnictl(what, arg1, arg2, arg3);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
			return null;
		}
	}

	/**
	 * 获取字符串
	 */
	public  String queryString(String name) {
		String str = null;
		try {
			str = (String) nativeBridge.jnictl(8, name, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return str == null ? "" : str;
	}

	/**
	 * 填充随机值
	 */
	public  byte[] encryptWithSalt(byte[] data) {
		try {
			if (data != null && data.length != 0) {
				// Eight fresh random bytes go before the payload, so the same input gives a
				// different buffer on each call; a 3-byte input sends 11 bytes to the native call.
				// Null or empty input skips the call and returns null.
				byte[] randomData = new byte[8];
				new SecureRandom().nextBytes(randomData);
				byte[] result = new byte[data.length + 8];
				System.arraycopy(randomData, 0, result, 0, 8);
				System.arraycopy(data, 0, result, 8, data.length);
				return (byte[]) nativeBridge.jnictl(12, result, null, null);
			}
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return null;
	}

	public  String getVersion() {
		String version = null;
		try {
			version = (String) nativeBridge.jnictl(6, null, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return version == null ? "" : version;
	}

	/**
	 * 获取字符串
	 */
	public  String queryBytesAsString(String name) {
		String str = null;
		try {
			byte[] bytes = (byte[]) nativeBridge.jnictl(9, name, null, null);
			// Decodes with the platform default charset; a null array leaves str null, which
			// becomes the empty string.
			if (bytes != null) str = new String(bytes);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return str == null ? "" : str;
	}

	/**
	 * 获取整数
	 */
	public  int getIntValue() {
		String intValue = null;
		try {
			intValue = (String) nativeBridge.jnictl(7, null, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		// A missing value and an unparseable one both give 0: "42" returns 42, while "abc" is
		// logged and returns 0.
		if (intValue == null) return 0;
		try {
			return Integer.parseInt(intValue);
		} catch (NumberFormatException e) {
			ErrorLogger.logError(e, "", "DeviceInfo");
			return 0;
		}
	}

	/**
	 * 获取property值
	 */
	public  String getSystemProperty(String name) {
		String str = null;
		try {
			str = (String) nativeBridge.jnictl(10, name, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return str == null ? "" : str;
	}

	/**
	 * 获取字符串
	 */
	public  String getNativeString(String name) {
		String str = null;
		try {
			str = (String) nativeBridge.jnictl(11, name, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return str == null ? "" : str;
	}

	public  String getChannel() {
		String str = null;
		try {
			str = (String) nativeBridge.jnictl(14, null, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		return TextUtils.isEmpty(str) ? "" : str;
	}

	public  String getToken() {
		try {
			// Unlike the other string getters, a native null is returned as null; the empty string
			// comes back only when the call throws.
			return (String) nativeBridge.jnictl(17, null, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
			return "";
		}
	}


	/**
	 * 获取分割字符串
	 */
	public  String getSeparatedValue(String name) {
		String result = "";
		try {
			result = (String) nativeBridge.jnictl(13, name, null, null);
		} catch (Throwable throwable) {
			ErrorLogger.logError(throwable, "", "DeviceInfo");
		}
		// A null or empty native result becomes the single separator "|" rather than the empty
		// string.
		return TextUtils.isEmpty(result) ? "|" : result;
	}

	/**
	 * 设备厂商
	 */
	public  String getManufacturer() {
		// getSystemProperty returns "" on failure, so this check covers both an empty cache and a
		// failed lookup before falling back to Build.
		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = getSystemProperty("ro.product.manufacturer");
		}
		if (TextUtils.isEmpty(manufacturer)) {
			manufacturer = Build.MANUFACTURER;
		}
		return manufacturer;
	}

	/**
	 * 商品名称
	 */
	public  String getProductName() {
		if (TextUtils.isEmpty(productName)) {
			productName = getSystemProperty("ro.product.name");
		}
		if (TextUtils.isEmpty(productName)) {
			productName = android.os.Build.PRODUCT;
		}
		return productName;
	}

	/**
	 * 硬件信息
	 */
	public  String getHardware() {
		if (TextUtils.isEmpty(hardware)) {
			hardware = getSystemProperty("ro.hardware");
		}
		if (TextUtils.isEmpty(hardware)) {
			hardware = android.os.Build.HARDWARE;
		}
		return hardware;
	}

	/**
	 * 设备名称
	 */
	public  String getDevice() {
		if (TextUtils.isEmpty(device)) {
			device = getSystemProperty("ro.product.device");
		}
		if (TextUtils.isEmpty(device)) {
			device = Build.DEVICE;
		}
		return device;
	}

	/**
	 * 主板
	 */
	public  String getBoard() {
		if (TextUtils.isEmpty(board)) {
			board = getSystemProperty("ro.product.board");
		}
		if (TextUtils.isEmpty(board)) {
			board = Build.BOARD;
		}
		return board;
	}

	/**
	 * 品牌
	 */
	public  String getBrand() {
		if (TextUtils.isEmpty(brand)) {
			brand = getSystemProperty("ro.product.brand");
		}
		if (TextUtils.isEmpty(brand)) {
			brand = Build.BRAND;
		}
		return brand;
	}

}
