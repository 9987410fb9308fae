/*
 * Static helpers for the app: status bar height, an MD5 fingerprint of the app's first signing
 * certificate, formatted dates, saving a bitmap as PNG, creating storage directories and reading
 * total RAM from /proc/meminfo. The methods are independent of one another. The only shared state
 * is the weekday field that getDateWithWeekday overwrites on each call. Where a method catches a
 * failure, it logs it and returns a default instead of throwing.
 */
package com.quarovan.makeimageqin.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils {

	//获取应用的状态栏的高度
	public static int getStatusBarHeight(Activity activity) {
		int statusBarHeight = 0;
		Rect frame = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible display frame starts below the status bar, so its top edge is the bar's
		// height in pixels. When it reads 0, the reflective fallback below runs.
		statusBarHeight = frame.top;
		// 上述方法无法获取状态栏高度的时候，使用反射方式获取
		if (statusBarHeight == 0) {
			Class<?> c = null;
			Object obj = null;
			Field field = null;
			int resourceId = 0;
			try {
				// Reads the platform's internal status_bar_height dimension id by reflection and
				// converts it to pixels. Any failure is logged and the height stays 0.
				c = Class.forName("com.android.internal.R$dimen");
				obj = c.newInstance();
				field = c.getField("status_bar_height");
				resourceId = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = activity.getResources()
						.getDimensionPixelSize(resourceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return statusBarHeight;
	}
	
	public static long getSlowHintDelay() {
		return 8200;
	}
	
	//获得包的签名信息
	public static String getAppSignature(Context context) {
		// An empty string is returned when the package info or its signatures cannot be read.
		String signature = "";
		String pkgName = context.getPackageName(); //包名
		//应用程序包管理器
		PackageManager pm = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			if (pkgInfo == null)
				return signature;
		} catch (PackageManager.NameNotFoundException e) {
			return signature;
		}
		
		Signature[] sigs = pkgInfo.signatures;
		if(sigs == null || sigs.length == 0) {
			return signature;
		}
		// Only the first signature is hashed, using the string form of the Signature object.
		signature = Md5.md5(sigs[0].toString());
		
		return signature;
	}
	
	public  static class Md5 {
		/**
		 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. If
		 * hashing throws, the input is returned unchanged.
		 */
		public static String md5(String pwd) {
			String md5password = pwd;
			try {
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(pwd.getBytes());
				byte[] bys = digest.digest();
				StringBuffer buffer = new StringBuffer("");
				for (int i = 0; i < bys.length; i++) {
					int a = bys[i];
					// Java bytes are signed, so -1 is shifted to 255, which prints as ff.
					if (a < 0) {
						a += 256;
					}
					// Values below 16 are padded to two digits, for example 10 becomes 0a, which
					// keeps the result 32 characters long.
					if (a < 16) {
						buffer.append("0");
					}
					buffer.append(Integer.toHexString(a));
				}
				md5password = buffer.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return md5password;
		}

	}
	
	//创建日期格式化
	public static String formatDate(String format) {
		// format is an android.text.format.DateFormat pattern such as yyyy-MM-dd, applied to the
		// current time.
		return (String) DateFormat.format(format, System.currentTimeMillis());
	}
	
	// 保存位图到SD卡
	public static void saveBitmap(Bitmap bitmap, String fileSavename) {
		File file = null;
		// If storage is not mounted, file stays null. The constructor below then throws, the
		// exception is only logged, and nothing is written.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			file = new File(fileSavename);		
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		    out.flush();
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}
	

	
	// 创建应用程序在SD卡内所需要的文件目录	
	public static void createAppDirs() {
		// Each directory, with any missing parents, is created only if it does not already exist.
		File dirApp = new File(Environment.getExternalStorageDirectory()
				+ "/Pictures/Hydrogen");
		if (!dirApp.exists())
			dirApp.mkdirs();		

		File dirTempFile = new File(StoragePaths.getTempDir());
		if (!dirTempFile.exists())
			dirTempFile.mkdirs();

	}
	
	// 获取当前带有星期的日期
	private static String weekday;

	public static String getDateWithWeekday() {
		String today = (String) DateFormat.format("yyyy-MM-dd",
				System.currentTimeMillis());

		Calendar cal = Calendar.getInstance();

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value selects one label,
		// stored in the static weekday field.
		weekday = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
		if ("1".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		} else if ("2".equals(weekday)) {
			weekday = "\u04bb";
		} else if ("3".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		} else if ("4".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		} else if ("5".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		} else if ("6".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		} else if ("7".equals(weekday)) {
			weekday = "\ufffd\ufffd";
		}

		return today + " \ufffd\ufffd\ufffd\ufffd" + weekday;
	}

	// 获取当前日期前缀
	public static String getDatePrefix() {
		// Produces the current date as yyyy-MM-dd followed by a trailing hyphen.
		return (String) DateFormat.format("yyyy-MM-dd-",
				System.currentTimeMillis());
	}
	
	//获取系统内存容量
	// @return 单位:G
	public static double getTotalMemory() {
		// Falls back to 1 when the file cannot be read or no digits are found.
		double totalMem = 1;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(
					fileReader, 2048);
			String memSize = "";
			String line;

			// 获取MemTotal 内存容量
			while ((line = reader.readLine()) != null) {
				if (line.contains("MemTotal:")) {
					// Keeps the MemTotal line from its label onward, for example MemTotal: 3915776
					// kB.
					memSize = line
							.substring(line.indexOf("MemTotal:"));
					break;
				}
			}
			reader.close();

			// 判断 MemTotal 的格式是否正确
			Pattern pattern = Pattern.compile("^[0-9]+$");
			// Stripping every non-digit leaves 3915776. The check fails only when nothing is left,
			// such as when no MemTotal line was found.
			Matcher matcher = pattern.matcher(memSize.replaceAll("\\D+", ""));
			if (matcher.find()) {

				// 换算单位 : G
				long kb = Integer.parseInt(memSize.replaceAll("\\D+", ""));
				// The value is in kilobytes, so 3915776 / 1024 / 1024 = 3.734…, which is rounded
				// to 3.73. A number too large for an int makes parseInt throw, which is caught and
				// yields 1.
				double gb = (double)kb / 1024 / 1024;
				
				DecimalFormat df = new DecimalFormat("0.00 ", DecimalFormatSymbols.getInstance(Locale.US));
				// Rounds to two decimals with a point whatever the locale; parseDouble ignores the
				// trailing space from the pattern.
				return Double.parseDouble(df.format(gb));
				
			} else {
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return totalMem;
	}
}
