/*
 * Extracts two native libraries that ship as class resources into the app's files directory,
 * checks each copy against a fixed SHA-256 hex string, and loads it with System.load. Static flags
 * record a successful load, so later calls skip both extraction and loading. The CPU queries,
 * except getCpuCount, first load the library written by loadIxrerexLib and then ask NativeUtils
 * for the CPU family, feature bits and core count. getDeviceId builds a persistent id as a SHA-1
 * hex digest of the Android ID, the build serial or a random UUID, and caches it in
 * SharedPreferences.
 */
package com.ixrerex.netswipe.sdk.ocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;

import com.ixrerex.netswipe.sdk.util.CameraHelper;
import com.ixrerex.netswipe.sdk.log.Logger;
import com.ixrerex.ocr.impl.smartEngines.swig.NativeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class LibLoader {
	/**
	 * Becomes true only after System.load returns. A failed extraction leaves it false, so the
	 * next call tries again.
	 */
	private static boolean IXREREX_LIB_IS_LOADED = false;
	private static boolean JNI_INTERFACE_LIB_IS_LOADED = false;
	private static final String TAG = "Platform";
	/**
	 * Divisor that turns Runtime byte counts into whole megabytes. Integer division truncates, so
	 * 25.9 MB counts as 25.
	 */
	private static int MEGABYTES_IN_BYTES = 1024 * 1024;
	/**
	 * Free heap, in megabytes, below which checkMemoryAllocation logs a warning.
	 */
	private static int MEMORY_WARNING_THRESHOLD = 24;

	// check if platform supports required API
	public static boolean requiredAPI(int apiLevel) {
		boolean requiredApi = false;
		// True when the device API level is at least apiLevel. For example, SDK_INT 21 with
		// apiLevel 19 gives true, and with apiLevel 23 gives false.
		if (Build.VERSION.SDK_INT >= apiLevel) requiredApi = true;
		return requiredApi;
	}

	// load necessary (native) libs
	public static boolean loadIxrerexLib(Context context) {
		Logger.debug(TAG, "loadIxrerexLib");
		if (!IXREREX_LIB_IS_LOADED) {
			// Compared against calculateHash output, which is lowercase hex, so this value must
			// stay lowercase.
			final String IXREREX_LIB_CHECKSUM = "de8300f07b65422ffec794a574d65067b611e133971d12ccaf802b012f8eb0e2";
			File libFile = new File(context.getFilesDir(), "libjumio.so");
			// Null when the file does not exist, so the equality check below fails and extraction
			// runs.
			String libChecksum = calculateHash(libFile);
			// extract the bundled library unless an intact copy already exists
			if (!(libFile.isFile() && IXREREX_LIB_CHECKSUM.equals(libChecksum))) {
				byte[] buf = new byte[2048];
				int n;
				// Removes a copy whose hash did not match before a fresh one is written.
				if (libFile.isFile()) {
					libFile.delete();
				}
				InputStream is = null;
				FileOutputStream os = null;
				try {
					is = LibLoader.class.getResourceAsStream("libjumio");
					os = new FileOutputStream(libFile);
					// Copies in 2048-byte chunks and stops when read returns -1 at end of stream.
					while ((n = is.read(buf)) > 0) {
						os.write(buf, 0, n);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The finally block still closes both streams before this return takes effect.
					return false;
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						if (os != null) {
							os.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs both after a fresh extraction and when the existing copy already matched. An
			// error thrown by System.load is not caught here and reaches the caller.
			System.load(libFile.getPath());
			IXREREX_LIB_IS_LOADED = true;
		}
		return true;
	}

	// load necessary (native) libs
	public static boolean loadJniInterfaceLib(Context context) {
		Logger.debug(TAG, "loadJniInterfaceLib");
		if (!JNI_INTERFACE_LIB_IS_LOADED) {
			// Preference key that records the checksum of the last fully written copy.
			final String JNI_INTERFACE_LIB_CHECKSUM_STORED = "LIB_JNI_INTERFACE_CHECKSUM";
			final String JNI_INTERFACE_LIB_CHECKSUM = "de28ebe1e55dcc4c02f433a3dd5ba4847385a7948acbeffb487261ed46cd1948";

			File libFile = new File(context.getFilesDir(), "libjniInterface.so");
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Defaults to an empty string, so on a first run the stored value never matches and
			// extraction always happens.
			String libChecksum = sp.getString(
					JNI_INTERFACE_LIB_CHECKSUM_STORED, "");
			String libFileChecksum = calculateHash(libFile);
			// extract the bundled library if the stored checksum differs or the file is missing or corrupt
			if (libChecksum.compareTo(JNI_INTERFACE_LIB_CHECKSUM) != 0
					|| !JNI_INTERFACE_LIB_CHECKSUM
							.equals(libFileChecksum)) {
				byte[] buf = new byte[2048];
				int n;
				if (libFile.isFile()) {
					libFile.delete();
				}
				InputStream is = null;
				FileOutputStream os = null;
				try {
					// The streams are closed in the inner finally. Any exception skips the
					// checksum write below and is caught by the outer catch.
					try {
						is = LibLoader.class.getResourceAsStream("libjniInterface");
						os = new FileOutputStream(libFile.getPath());
						while ((n = is.read(buf)) > 0) {
							os.write(buf, 0, n);
						}
					} finally {
						try {
							if (is != null) {
								is.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							if (os != null) {
								os.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Reached only after the whole resource was copied, so the stored checksum
					// always follows a complete write.
					Editor editor = sp.edit();
					editor.putString(JNI_INTERFACE_LIB_CHECKSUM_STORED,
							JNI_INTERFACE_LIB_CHECKSUM);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
					// Leaves the stored preference unchanged, so the next call extracts again.
					return false;
				}
			}
			System.load(libFile.getPath());
			JNI_INTERFACE_LIB_IS_LOADED = true;
		}
		return true;
	}

	// check if supported platform
	public static boolean isSupportedPlatform(Context context) {
		Logger.debug(TAG, "isSupportedPlatform");
		// check if device has camera
		int cameraCount = CameraHelper.getCameraCount(context);
		if (cameraCount == 0) {
			return false;
		}

		// Only logs; the result of this check never affects the return value.
		checkMemoryAllocation();

		if (!IXREREX_LIB_IS_LOADED) {
			loadIxrerexLib(context);
		}

		// Called for its debug logging; the returned description is discarded.
		getPlatform(context);
		// Needs CPU family 1 with both feature bits 1 and 4 set. Features 7 (binary 0111) passes;
		// features 3 (binary 0011) fails because bit 4 is clear.
		if (NativeUtils.getCpuFamily() != 1 // ARM
				|| (NativeUtils
						.getCpuFeatures() & 1) != 1 // ARMv7
				|| (NativeUtils
						.getCpuFeatures() & 4) != 4) // NEON
			return false;

		return true;

	}

	/**
	 * Ids other than 1, 2 and 3 yield "UNKNOWN (id)". For example, 5 gives "UNKNOWN (5)".
	 */
	public static String getCpuFamily(Context context) {
		if (!IXREREX_LIB_IS_LOADED) {
			loadIxrerexLib(context);
		}
		String cpuFamily = null;
		int cpuFamilyId = NativeUtils.getCpuFamily();
		switch (cpuFamilyId) {
		case 1:
			cpuFamily = "ARM";
			break;
		case 2:
			cpuFamily = "X86";
			break;
		case 3:
			cpuFamily = "MIPS";
			break;
		default:
			cpuFamily = "UNKNOWN" + " (" + cpuFamilyId + ")";
		}
		return cpuFamily;
	}

	/**
	 * Each set bit appends a name and a space, so the result ends with a space. ARM with features
	 * 5 gives "ARMv7 NEON ". MIPS and unknown families give an empty string.
	 */
	public static String getCpuFeatures(Context context) {
		if (!IXREREX_LIB_IS_LOADED) {
			loadIxrerexLib(context);
		}
		int cpuFamily = NativeUtils.getCpuFamily();
		int cpuFeatures = NativeUtils.getCpuFeatures();
		String cpuFeaturesString = "";
		switch (cpuFamily) {
		case 1:
			if ((cpuFeatures & 1) == 1) {
				cpuFeaturesString += "ARMv7 ";
			}
			if ((cpuFeatures & 2) == 2) {
				cpuFeaturesString += "VFPv3 ";
			}
			if ((cpuFeatures & 4) == 4) {
				cpuFeaturesString += "NEON ";
			}
			if ((cpuFeatures & 8) == 8) {
				cpuFeaturesString += "LDREX_STREX ";
			}
			break;
		case 2:
			if ((cpuFeatures & 1) == 1) {
				cpuFeaturesString += "SSSE3 ";
			}
			if ((cpuFeatures & 2) == 2) {
				cpuFeaturesString += "POPCNT ";
			}
			if ((cpuFeatures & 4) == 4) {
				cpuFeaturesString += "MOVBE ";
			}
			break;
		case 3:
			// mips
			break;
		}
		return cpuFeaturesString;
	}

	/**
	 * Unlike the other CPU queries, this one does not load the library first, so it depends on an
	 * earlier load.
	 */
	public static String getCpuCount(Context context) {
		int cpuCount = NativeUtils.getCpuCount();
		return Integer.toString(cpuCount);
	}

	/**
	 * Builds a multi-line text and logs each part. ARM with features 3 on 4 cores gives "cpuFamily
	 * = ARM\ncpuFeatures = ARMv7 VFPv3\ncpuCount = 4\n". Features 0 leaves out the cpuFeatures
	 * line.
	 */
	public static String getPlatform(Context context) {

		if (!IXREREX_LIB_IS_LOADED) {
			loadIxrerexLib(context);
		}

		String platform = null;
		int cpuFamily = NativeUtils.getCpuFamily();
		int cpuFeatures = NativeUtils.getCpuFeatures();
		int cpuCount = NativeUtils.getCpuCount();
		switch (cpuFamily) {
		case 1:
			Logger.debug(TAG, "cpuFamily=ANDROID_CPU_FAMILY_ARM");
			platform = "cpuFamily = ARM" + "\n";
			if (cpuFeatures > 0) {
				platform += "cpuFeatures =";
				if ((cpuFeatures & 1) == 1) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_ARMv7");
					platform += " ARMv7";
				}
				if ((cpuFeatures & 2) == 2) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_VFPv3");
					platform += " VFPv3";
				}
				if ((cpuFeatures & 4) == 4) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_NEON");
					platform += " NEON";
				}
				if ((cpuFeatures & 8) == 8) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_LDREX_STREX");
					platform += " LDREX_STREX";
				}
				platform += "\n";
			}
			break;
		case 2:
			Logger.debug(TAG, "isSupportedPlatform cpuFamily=ANDROID_CPU_FAMILY_X86");
			platform = "cpuFamily = X86" + "\n";
			if (cpuFeatures > 0) {
				platform += "cpuFeatures =";
				if ((cpuFeatures & 1) == 1) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_SSSE3");
					platform += " SSSE3";
				}
				if ((cpuFeatures & 2) == 2) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_POPCNT");
					platform += " POPCNT";
				}
				if ((cpuFeatures & 4) == 4) {
					Logger.debug(TAG, "\tcpuFeatures=ANDROID_CPU_ARM_FEATURE_MOVBE");
					platform += " MOVBE";
				}
				platform += "\n";
			}
			break;
		case 3:
			Logger.debug(TAG, "isSupportedPlatform cpuFamily=ANDROID_CPU_FAMILY_MIPS");
			platform = "cpuFamily = MIPS" + "\n";
			break;
		default:
			Logger.debug(TAG, "isSupportedPlatform cpuFamily=ANDROID_CPU_FAMILY_UNKNOWN (" + cpuFamily
					+ ")");
			platform = "cpuFamily = UNKNOWN" + " (" + cpuFamily + ")\n";
		}
		Logger.debug(TAG, "\tcpuCount=" + cpuCount);
		platform += "cpuCount = " + cpuCount + "\n";
		return platform;
	}

	/**
	 * Counts heap already reserved by the runtime (totalMemory) as used, so free is the room the
	 * heap can still grow. For example, max 64 MB and total 48 MB give 16 MB free, which is below
	 * 24, so a warning is logged.
	 */
	private static void checkMemoryAllocation() {
		Runtime info = Runtime.getRuntime();
		long used = info.totalMemory() / MEGABYTES_IN_BYTES;
		long max = info.maxMemory() / MEGABYTES_IN_BYTES;
		long free = max - used;
		if (free < MEMORY_WARNING_THRESHOLD) {
			Logger.warn(TAG, "memory warning: heap situation " + used + "/" + max + "MB " + ", free "
					+ free + "MB");
		}
	}

	/**
	 * Returns the cached id when one exists. Otherwise it takes the first usable source among
	 * Android ID, serial and random UUID, hashes it, and stores the hash.
	 */
	public static String getDeviceId(Context context) {
		try {
			SharedPreferences sharedPrefs = context.getSharedPreferences("UniqueID", Context.MODE_PRIVATE);
			String deviceId = sharedPrefs.getString("deviceId", null);

			// An empty stored value is treated the same as a missing one.
			if (deviceId == null || deviceId.equals("")) {
				try {
					String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
					// Rejects a null or empty Android ID and the one excluded constant, which
					// leaves deviceId null so the next source is tried.
					if (androidId != null && androidId.length() > 0 && !androidId.equals("9774d56d682e549c")) {
						deviceId = androidId.toUpperCase(Locale.GERMAN);
					}
				} catch (Exception e) {
					deviceId = null;
				}

				// Build.SERIAL is read only on API level 9 and above.
				if ((deviceId == null || deviceId.equals("")) && Build.VERSION.SDK_INT >= 9) {
					try {
						deviceId = getSerial();
					} catch (Exception e) {
						deviceId = null;
					}
				}

				if (deviceId == null || deviceId.equals("")) {
					// fall back to a random UUID
					deviceId = UUID.randomUUID().toString().replace('-', '0');
				}

				// Whatever the source, the stored id is the SHA-1 of its UTF-8 bytes as 40
				// lowercase hex characters.
				StringBuffer hexString = new StringBuffer();
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.reset();
				byte[] buffer = deviceId.getBytes("UTF-8");
				md.update(buffer);
				byte[] digest = md.digest();

				for (int i = 0; i < digest.length; i++) {
					// Pads single-digit bytes: 0x0a would print as "a", so a "0" is added to give
					// "0a".
					if ((0xff & digest[i]) < 0x10) {
						hexString.append("0" + Integer.toHexString((0xFF & digest[i])));
					} else {
						hexString.append(Integer.toHexString(0xFF & digest[i]));
					}
				}
				deviceId = hexString.toString();

				// Save the value in shared preferences
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("deviceId", deviceId);
				// Cached, so later calls return the same id even when it came from a random UUID.
				editor.commit();
			}
			return deviceId;
		} catch (Throwable t) {
			// Rethrows any Throwable, such as a digest or encoding exception, unchanged and
			// without wrapping.
			throw LibLoader.<RuntimeException>sneakyThrow(t);
		}
	}

	private static String getSerial() {
		return Build.SERIAL.toUpperCase(Locale.GERMAN);
	}

	/**
	 * Returns null for a missing file, otherwise the lowercase hex SHA-256 of its contents. If
	 * reading fails, the exception is swallowed and an empty string is returned, which never
	 * equals the 64-character checksums.
	 */
	private static String calculateHash(File file) {
		StringBuilder hashString = new StringBuilder();
		if (!file.isFile())
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(file.getPath()));
				byte[] buffer = new byte[2048];
				int bytesRead = -1;
				while((bytesRead = bis.read(buffer)) != -1){
					digest.update(buffer, 0, bytesRead);
				}
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			for (byte element : digest.digest()) {
				// High nibble first, then low nibble: byte 0x3c gives "3c".
				hashString.append(Character.forDigit((element & 0xf0) >> 4, 16));
				hashString.append(Character.forDigit(element & 0xf, 16));
			}
		} catch (Exception e) {
		}
		return hashString.toString();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown as-is. The
		// RuntimeException return type lets callers write throw, so the compiler treats the path
		// as ended.
		throw (T) thrown;
	}

}
