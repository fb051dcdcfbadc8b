/*
 * Collects identifying device values into a fixed-order array and keeps generated substitutes in
 * app-private Properties files. getDeviceInfo reads the Wi-Fi MAC, the CPU serial from
 * /proc/cpuinfo, Build fields, two /proc/meminfo entries and the kernel version. When the MAC or
 * serial is unavailable, a random value is generated once, saved under the current
 * emulatorFileName and read back on later calls. useSandboxKeys switches both static store names
 * by the session's sandbox flag, so it must run before any load or save for reads and writes to
 * reach the same mode's files. saveProperty and loadProperty are generic read-modify-write and
 * read helpers, used for these values and for the symmetric key store.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Gathers device information and stores/retrieves values in private property files.
 *
 */
public class DeviceSignature
{
    /** Name of the store file that holds the symmetric key. */
    public static String keyStoreName = "SYMMETRIC_KEY";

    /** Name of the store file for generated device values. */
    private static String emulatorFileName = "EMULATOR_FILENAME";
    
    /** Log tag. */
    private static final String logTag = DeviceSignature.class.getName();

    /**
     * Use the sandbox store file names when running in sandbox mode, else the live ones.
     */
    public static void useSandboxKeys()
    {
        // Sandbox and live mode each keep their own key file and generated values, so switching
        // modes never reuses the other mode's identifiers.
        if (CheckoutSession.getInstance().getBoolean("IS_SANDBOX"))
        {
            keyStoreName = "SANDBOX_SYMMETRIC_KEY";
            emulatorFileName = "SANDBOX_EMULATOR_FILENAME";
        }
        else
        {
            keyStoreName = "SYMMETRIC_KEY";
            emulatorFileName = "EMULATOR_FILENAME";
        }
    }

    /**
     * Add a property to a store file.
     * @param context Context of the current activity.
     * @param fileName File name in which to store the property.
     * @param key Key name of the property.
     * @param value Property value.
     */
    public static void saveProperty(final Context context, final String fileName, final String key, final String value)
            throws PaymentException
    {
        final Properties properties = new Properties();
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try
        {
            // Creating a missing file first lets the load below succeed on a first save instead of
            // failing in openFileInput.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists())
            {
                // If the file doesn't exists create the file
                file.createNewFile();
            }
            
            // Existing entries are loaded before writing, so saving one key keeps every other key
            // in the file.
            inputStream = context.openFileInput(fileName);
            properties.load(inputStream);
            
            // A value that MoneyFormat.isEmpty reports as empty leaves the properties unchanged,
            // yet the file is still rewritten. This method therefore can never remove or blank a
            // key.
            if (!MoneyFormat.isEmpty(value))
            {
                properties.setProperty(key, value);
            }
            
            // MODE_PRIVATE replaces the file contents with the full property set loaded and
            // updated above.
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            properties.store(outputStream, null);
        } catch (Exception e)
        {
            // Any failure, I/O or otherwise, becomes a PaymentException. The callers that store
            // generated values ignore it.
            throw new PaymentException(e);
        } finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            } catch (final IOException ignore)
            {
                // Ignore, too late to do anything about it anyway.
            }
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            } catch (final IOException ignore)
            {
                // Ignore, too late to do anything about it anyway.
            }
        }
    }

    /**
     * Get the value of a property from a store file.
     * @param context The current activity context.
     * @param fileName File name from which to read the property.
     * @param key Key name of the property.
     * @return The property value or null if unsuccessful.
     */
    public static String loadProperty(final Context context, final String fileName, final String key)
    {
        final Properties properties = new Properties();
        FileInputStream inputStream = null;
        try
        {
            // A missing file returns null without creating it, unlike saveProperty.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists())
            {
                return null;
            }
            
            inputStream = context.openFileInput(fileName);
            properties.load(inputStream);
            
            // A key absent from the file also yields null.
            return properties.getProperty(key);
        } catch (Exception e)
        {
            // Ignore and return null;
        } finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
            } catch (final IOException ignore)
            {
                // Ignore, too late to do anything about it anyway.
            }
        }
        // Reached only after an exception, so callers cannot tell a read error from a missing key.
        return null;
    }

    /**
     * Delete a store file if it exists and is writable.
     * @param context Context of the current activity.
     * @param fileName The name of the store file.
     */
    public static void deleteStore(final Context context, final String fileName)
    {
        File file = context.getFileStreamPath(fileName);
        // Files that are missing or not writable are left alone. The result of delete is not
        // checked, so a failed delete goes unreported.
        if ((file.exists()) && file.canWrite())
        {
            file.delete();
        }
    }
    
    /**
     * Obtain low-level information about the current device: mac address, cpu info, os version, etc.
     * @param context The current activity context.
     * @return An array of the various information bits.
     */
    public static String[] getDeviceInfo(final Context context)
    {
        // The order is fixed: index 0 is the MAC, 1 the upper-cased CPU serial, 2 to 6 Build
        // fields, 7 and 8 the meminfo values, and 9 the kernel version. Entries 0, 7 and 8 may be
        // null. The serial is never null, because readCpuSerial always falls back to a stored or
        // generated value.
        return new String[] {
                getWifiMacAddress(context), // MAC address
                readCpuSerial(context).toUpperCase(), // CPU informtion
                Build.DISPLAY,
                Build.DEVICE,
                Build.FINGERPRINT,
                Build.HARDWARE,
                Build.ID,
                readProcValue("MemTotal"),
                readProcValue("Slab"),
                System.getProperty("os.version")
                
        };
    }

    /**
     * Get a value from the proc file system. This will retrieve memory meminfo values.
     * @param name Name of the value to get.
     * @return The string value or null if not found.
     */
    private static String readProcValue(final String name)
    {
        String output = "";
        InputStream instream = null;
        try
        {
            // The file is read through a child cat process in 1024-byte chunks, and each chunk is
            // decoded with the default charset.
            ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", "/proc/meminfo");
            Process process = builder.start();
            instream = process.getInputStream();

            byte[] bytes = new byte[1024];
            int count;
            while ((count = instream.read(bytes)) != -1)
            {
                output += new String(bytes, 0, count);
            }
        } catch (IOException ex)
        {
            // A failed read leaves output empty, so no line matches and the method returns null.
            ex.printStackTrace();
        } finally
        {
            try
            {
                if (instream != null)
                {
                    instream.close();
                }
            } catch (IOException ignore)
            {
                // Ignore, nothing to do at this point anyway.
            }
        }
        
        String[] memory = output.split(System.getProperty("line.separator"));
        for (String memoryInfo : memory)
        {
            // The first line starting with the name wins, and the text after its first colon is
            // trimmed: "MemTotal:    2048 kB" gives "2048 kB". A matching line with nothing after
            // a colon is returned whole.
            if (memoryInfo.startsWith(name))
            {
                String[] values = memoryInfo.split(":");
                return (values.length > 1) ? values[1].trim() : values[0];
            }
        }
        
        return null;
    }

    /**
     * Get the CPU serial number. If none can be read or it is all zeros,
     * a randomly generated value for the device will be used.
     * @param context Current activity context.
     * @return The serial number of the device or the generated value.
     */
    private static String readCpuSerial(final Context context)
    {
        String output = "";
        InputStream instream = null;
        String serial = null;
        try
        {
            ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo");
            Process process = builder.start();
            instream = process.getInputStream();

            byte[] buffer = new byte[1024];
            int count;
            while ((count = instream.read(buffer)) != -1)
            {
                output += new String(buffer, 0, count);
            }
        } catch (IOException ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                if (instream != null)
                {
                    instream.close();
                }
            } catch (IOException ignore)
            {
                // Ignore, nothing to do at this point anyway.
            }
        }
        
        String[] cpu = output.split(System.getProperty("line.separator"));
        for (String cpuInfo : cpu)
        {
            // The loop has no break, so if several lines start with Serial, the last one is used.
            if (cpuInfo.startsWith("Serial"))
            {
                String[] values = cpuInfo.split(":");
                serial = (values.length > 1) ? values[1].trim() : values[0];
            }
        }
        
        // An empty serial or the all-zero string falls back to the stored or newly generated
        // substitute, so this method never returns null.
        if (MoneyFormat.isEmpty(serial) || serial.equals("0000000000000000"))
        {
            serial = getEmulatorCpuId(context);
        }

        return serial;
    }

    /**
     * Get the mac address of the Wifi connection for the device.
     * @param context The current activity context.
     * @return The mac address.
     */
    private static String getWifiMacAddress(final Context context)
    {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo;
        try
        {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (final SecurityException e)
        {
            // A SecurityException sets FORCE_EXIT in the session and shows an error built from two
            // string resources around the permission name. The context must be a CheckoutActivity
            // for the cast to succeed, and the MAC entry becomes null.
            CheckoutSession.getInstance().put("FORCE_EXIT", true);
            ((CheckoutActivity) context).showError(ResourceLoader.getString(R.string.missing_permission) + "ACCESS_WIFI_STATE" + ResourceLoader.getString(R.string.missing_premission_instructions));
            return null;
        }
        // Missing connection info returns null with no generated substitute, whereas a null MAC
        // below gets one.
        if (wifiInfo == null)
        {
            Log.v(logTag, "Could not find first part of device signature");
            return null;
        }
        String macAddress = wifiInfo.getMacAddress();
        if (macAddress == null)
        {
            macAddress = getEmulatorMac(context);
        }
        Log.v(logTag, "Got first part of device signature");
        return macAddress;
    }
    
    /**
     * Obtain a random mac address for the device in case none can be obtained from the wifi system.
     * @param context The current activity context.
     * @return A randomly generated mac address.
     */
    private static String getEmulatorMac(final Context context)
    {
        final String emulatorMac = loadProperty(context, emulatorFileName, "EMULATOR_MAC");
        if (emulatorMac != null)
        {
            return emulatorMac;
        }

        // Generate a mac address randomly and store it
        final StringBuilder randomMac = new StringBuilder();
        // Removing the dashes makes the first 12 characters upper-case hex digits.
        String randomString = UUID.randomUUID().toString().replaceAll("\\-", "").toUpperCase();
        
        for (int i = 0; i < 12; i++)
        {
            randomMac.append(randomString.charAt(i));
            
            // A colon follows every odd index except the last, turning 12 hex digits into six
            // pairs with no trailing colon: A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6.
            if ((i % 2 != 0) && (i != 11))
            {
                randomMac.append(":");
            }
        }

        String mac = randomMac.toString();
        try
        {
            // If saving fails, the next call finds no stored value and generates a different MAC.
            saveProperty(context, emulatorFileName, "EMULATOR_MAC", mac);
        } catch (final PaymentException ignore)
        {
            // Ignore any errors on saving the mac. Not a good thing, but we can live with it and try it again later.
        }

        return mac;
    }

    /**
     * Obtain a random cpu id for the device in case none can be obtained from the proc system.
     * @param context The current activity context.
     * @return A randomly generated cpu id.
     */
    private static String getEmulatorCpuId(final Context context)
    {
        // A stored value is reused, so the substitute stays the same across calls and launches.
        final String emulatorCpu = loadProperty(context, emulatorFileName, "EMULATOR_CPU");
        if (emulatorCpu != null)
        {
            return emulatorCpu;
        }
        
        // Generate a cpu id randomly and store it
        String cpuId = UUID.randomUUID().toString().replaceAll("\\-", "").substring(0, 16);
        // The substitute is 16 lower-case hex characters, which getDeviceInfo upper-cases. A
        // failed save means a new value is generated on the next call.
        try
        {
            saveProperty(context, emulatorFileName, "EMULATOR_CPU", cpuId);
        } catch (final PaymentException ignore)
        {
            // Ignore any errors on saving the cpu id. Not a good thing, but we can live with it and try it again later.
        }
        
        return cpuId;
    }

    /**
     * Obtain the stored udid for the device, or generate a random 15 digit one and store it.
     * @param context The current activity context.
     * @return The stored or randomly generated udid.
     */
    public static String getEmulatorUdid(final Context context)
    {
        // This is the only public generator. It follows the same load, generate and save steps but
        // keeps decimal digits only.
        final String emulatorUdid = loadProperty(context, emulatorFileName, "EMULATOR_UDID");
        if (emulatorUdid != null)
        {
            return emulatorUdid;
        }
        
        final StringBuilder udid = new StringBuilder();
        // Digits are taken from successive UUIDs until 15 are collected. The inner break stops at
        // exactly 15, and the outer loop draws another UUID if one held too few digits.
        while (udid.length() < 15)
        {
            String randomUUID = UUID.randomUUID().toString().replaceAll("\\-", "");
            for (int i = 0; i < randomUUID.length(); i++)
            {
                char ch = randomUUID.charAt(i);
                if (Character.isDigit(ch))
                {
                    udid.append(ch);
                    if (udid.length() == 15)
                    {
                        break;
                    }
                }
            }
        }
        
        String id = udid.toString();
        try
        {
            // As with the other substitutes, a failed save is ignored and a fresh id is generated
            // next time.
            saveProperty(context, emulatorFileName, "EMULATOR_UDID", id);
        } catch (final PaymentException ignore)
        {
            // Ignore any errors on saving the udid. Not a good thing, but we can live with it and try it again later.
        }
        
        return id;
    }
}
