/*
 * Reads a battery level from the kernel charge_counter file and accepts it as the percent when it
 * is within 9 points of the value passed in. Also checks whether a companion key package with a
 * matching signature is installed, and compares the running API level against two releases. The
 * methods are static and share only the log tag, so no call order is needed.
 */
package com.dorraren.overlaypercent.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Utils {
    private final static String FLAG = "BatteryOverlayPercent";

    /**
     * Returns the passed percent unchanged when the file is absent, unreadable, not an integer, or
     * too far from percent; each failure is logged, never thrown.
     */
    public static int attemptOnePercentHack(int percent){
        File batt_count_file = new File("/sys/class/power_supply/battery/charge_counter");
        if (batt_count_file.exists()) {
            try {
                FileReader reader = new FileReader(batt_count_file);
                BufferedReader br = new BufferedReader(reader, 8);
                String batt_count = br.readLine();
                br.close();
                // Only the first line is parsed; an empty or whitespace-padded line, or a null
                // from an empty file, makes parseInt throw NumberFormatException, which the last
                // handler catches.
                int coulomb_charge = Integer.parseInt(batt_count);
                Log.d(FLAG, "Motorola Hack Successfully Received - "+Integer.toString(coulomb_charge));
                // Only trust the value when it is close to the reported percent
                if (coulomb_charge < percent+10 && coulomb_charge > percent-10) {
                    // Both bounds above are strict, so the accepted window is percent-9 to
                    // percent+9; with percent 95, a counter of 103 passes and is clamped to 100
                    // here, while 105 is rejected and logged.
                    if (coulomb_charge > 100) coulomb_charge = 100;
                    if (coulomb_charge < 0) coulomb_charge = 0;
                    percent = coulomb_charge;
                } else {
                    Log.e(FLAG, "Motorola Hack: charge_counter file exists but with value "
                            + coulomb_charge + " which is inconsistent with percent: " + percent);
                }
            } catch (FileNotFoundException ex) {
                Log.e(FLAG, "Motorla Hack: charge_counter file doesn't exist");
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e(FLAG, "Motorola Hack: Error reading charge_counter file");
                ex.printStackTrace();
            } catch (NumberFormatException ex) {
                Log.e(FLAG, "Motorola Hack: Read charge_counter file but couldn't convert contents to int");
                ex.printStackTrace();
            }
        }
        else
        {
            Log.d(FLAG, "Motorola file not exist");

        }

        return percent;
    }

    /**
     * Returns true when the package ending ".key" is installed and signed like the app package;
     * only if that package is absent is ".key.e" tried with the same signature test. If ".key" is
     * present but its signature differs, false is returned without trying ".key.e".
     */
    public static boolean checkMoneyTime(Context context) {
        boolean Money = false;

        // regular key
        try{
            context.getPackageManager().getPackageInfo("com.dorraren.overlaypercent.key", PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException ex) {
            // Non Google Play key
            try{
                context.getPackageManager().getPackageInfo("com.dorraren.overlaypercent.key.e", PackageManager.GET_META_DATA);
                if (context.getPackageManager()
                        .checkSignatures("com.dorraren.overlaypercent", "com.dorraren.overlaypercent.key.e") == PackageManager.SIGNATURE_MATCH) {
                    Log.d(FLAG, "Non Google Play Key");
                    Money = true;
                }
            }
            catch (PackageManager.NameNotFoundException ex2) {
                // no key installed
                return false;
            }
            return Money;
        }

        if (context.getPackageManager()
                .checkSignatures("com.dorraren.overlaypercent", "com.dorraren.overlaypercent.key") == PackageManager.SIGNATURE_MATCH) {
            Money = true;
        }

        return Money;
    }

    /**
     * Compares with >=, so a device running exactly API 18 also returns true.
     */
    public static boolean isAndroidNewerThanJellyBeanMR2(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAndroidNewerOrEqualLollipop(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
