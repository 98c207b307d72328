/*
 * Provides static lookups keyed by an application package string, plus an MD5 hex helper. Each
 * getter compares the string with equals against fixed package names and returns the matching
 * constant, or a fallback value when none matches. A null game throws NullPointerException because
 * equals is called on it. The class holds no state, so its methods can be called in any order.
 */
package org.valvaria.NGM;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Helper {
    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII input can hash
     * differently under other charsets; a null input throws NullPointerException.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            // An MD5 digest is 16 bytes and each byte becomes two hex characters, so the builder
            // is sized to 32.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking with 0xFF maps a negative byte into 0..255; for example, byte -1 gives
                // "ff" rather than the sign-extended "ffffffff".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                // Pads single-digit values: 0x0A gives "a", which becomes "0a", keeping exactly
                // two characters per byte.
                while (hex.length() < 2)
                    hex = "0" + hex;
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 implementation is available, in which case callers get an empty
        // string instead of an exception.
        return "";
    }
    
    /**
     * Only one package name is recognised. Any other name is logged under the tag ALD and returns
     * an error text in place of an ID, so a failure is not signalled by null.
     */
    public static String getBannerID(String game) {
	if( game.equals("org.valvaria.GameName") ) { return "ca-app-pub-0000000000000000/0000000000"; }
	Log.d("ALD", "ERROR getBannerID: "+game+" invalid");
	return "ADMOB ERROR: invalid game";
    }
    
    /**
     * Returns 0 for both the recognised name and any other name, so the result never signals an
     * invalid game; only the log line differs.
     */
    public static int getBannerPOS(String game) {
	if( game.equals("org.valvaria.GameName") ) { return 0; }
	Log.d("ALD", "ERROR getBannerPOS: "+game+" invalid");
	return 0;
    }
    
    public static String getInterstitialID(String game) {
	if( game.equals("org.valvaria.GameName") ) { return "ca-app-pub-0000000000000000/0000000000"; }
	Log.d("ALD", "ERROR getInterstitialID: "+game+" invalid");
	return "ADMOB ERROR: invalid game";
    }
    
    /**
     * Unlike the two ID getters, the fallback here is a second constant in the same format as the
     * match rather than an error text.
     */
    public static String getAnalyticsID(String game) {
	if( game.equals("org.valvaria.GameName") ) { return "UA-00000000-0"; }
	Log.d("ALD", "ERROR getAnalyticsID: "+game+" invalid");
	return "UA-00000000-4";
    }
    
    /**
     * Recognises a different set of four names from the ID getters. Unknown names, including the
     * one the ID getters accept, yield -1 without logging.
     */
    public static int getExpVersion(String game) {
	if( game.equals("org.valvaria.CrazyFruits") ) { return 32; }
	if( game.equals("org.valvaria.FlintAndSanches") ) { return 31; }
	if( game.equals("org.valvaria.GirlsOnFire") ) { return 31; }
	if( game.equals("org.valvaria.Robin") ) { return 31; }
	return -1;
    }
    
    /**
     * Matches the same four names as getExpVersion and likewise returns -1 otherwise, so the two
     * lookups agree on which games are known.
     */
    public static long getExpSize(String game) {
	if( game.equals("org.valvaria.CrazyFruits") ) { return 47828019; }
	if( game.equals("org.valvaria.FlintAndSanches") ) { return 66185129; }
	if( game.equals("org.valvaria.GirlsOnFire") ) { return 75431474; }
	if( game.equals("org.valvaria.Robin") ) { return 73277429; }
	return -1;
    }
    
    /**
     * Covers the four names above plus two more. Checks run top to bottom, the first match
     * returns, and any other name gets the NO_PUBLIC_KEY marker.
     */
    public static String getKey(String game) {
        if ( game.equals("org.valvaria.CrazyFruits") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqDsyf0E+i/2IBwGCTJ3yujQdXDTdYcwyA/UW9pOUehjPhz2+P3adt75ND/CJV4JFVASI9USJx7MrUEJJOQdtEmvf5kLfJCf0LhCi09MOcIaOl1JUdVsV4Z5mZyGLzsuUO8ucsCboIxDxYMeVF3ltS0pc3MjR83kZvWBRZYY5dpDATRsjv3S2G/wiDr7bX6HGyYIOVQHGRrdOUz8ywgbZYrchZIfU0tuYhEKk7FhNfdEutug1QcvPvZbkBmlCd/+OUGtT/ciRcansY3Knyy7xd+m2kq1Fprt/7ikvvYRscNl2wtMxrh1V8/sXQcdx68NNSYqFcjgolAzNvcQVUIvFGQIDAQAB"; }
        if ( game.equals("org.valvaria.FlintAndSanches") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3qP8t45qk/xkrvdNJ+ljt+4dvaq11MvEwcciaDVmvXc5LZ3cG94TuHNR4J2oU81vVhvx9+VgG3s29Okdoa+jUjSoFup+sXPaXbUiHNM09ANC1hDV0OUTXwl+xJVNzWll0y8c1tKyXZh0d6+m/gLEDqhpJQiY2fK0Ed+SDRd5Fb5Ddg6mAw+eNg6FcF+CKC6QXdgR9PQk7Zg/vsvTbU9ivegdi6EOyYm7i0luFuYdBkkICZ6d886zcqt4HrSenVUFUiDpe9FsuyLXmYcrF2yOuQ35vvFxIk+ioOWaEn1Udcfoo++E8jlZEqLYElj/YYhKnEi8y77qKL5ER5JLUd94fwIDAQAB"; }
        if ( game.equals("org.valvaria.GirlsOnFire") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApDc/OHBgAiWqNszrhAZZdt9cXUUz2BmPZANzOFe2WhPO3uGNF0Hm6LxxKXkfmDrmVP+VOqEeuS5rwvdcxZAPhZjmeJ/43zZMkFgSNxzJC+E3Bs0SpUaPcKBEDePnDyH2Hd2olQfLD88FpqdLL2T99cz+WWrn2GwYsaImU82Aa0C7FBC6GCryLt5C9xUZQ15JxCjDm21HbxCEFputCKhmgBdHudiZ/pdfiY0E+hhUKJd1FcELl1oxH68y/9JLUjeI5Vz86yv0v/pGEm4y63nMGM41b806emnCz4tW634jCnEq7zDNPSiuGneipcXFAjMIpR2sSHPpGr5UDGqBboVkVQIDAQAB"; }
        if ( game.equals("org.valvaria.Robin") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArcWYpDvSE/oAggAwkXqtmUjS902ABELxez387dmg8jtCoTkPKxFge7wpeYBH4ELAVVLE7PIyFtATHj0mO0kOjsivmHAl65gH0MBv8BX3ucrlozd66f/zGp3HaIMGSrUxpCBy7mv6TLJk5YhTa5xSBzqiXQmXPc9UKrvxvwCYKDF1dtMhbmyo+uYSqoRnVq/veDkuYMitxSFdkRJ7hnKm1VGW+baFND2EZ135zBhH/441/XoKeofD15SaMagMnYGWuMyzkoqtyiDMT5i3fOj6GBueBnTvqE9gLiU4+ozqaHsKj3Y96CzfGrnfnLP2XijawHszPgTLyaAlNG8cocTfEQIDAQAB"; }
        if ( game.equals("org.valvaria.SwampLand") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAra4lB9cBrpWcDcg8T/WSy3/1k3HlA0vEmJRcd7xsx5Y2cSTYMFy1XmlwSPBl4li4F3b5u/s6nXDBZa9f6YgcRbEayFePquv+s53w1tRNPWfCETBhEtXzDtxEgXSVmBoDVzZ0a0oIsvRhnYrIZelwFeq8bHW4/s38WE31DWR10LEDK3VzhWtlHwcz2IR0TBdRNra08UvrIHf/wzoWjc/31/5e7ZAjkZYNF05ukPpgDFSjSjcmsXyY3mwu1++G33FP+eKhP+q9cNGC+kX9yS2x/sg+BgwIRCswLeQX57k0V0QhcNJ8Xuvh7QQhucUizmgH3o0Y0Uco9yVVxe/1Z7VF3wIDAQAB"; }
        if ( game.equals("org.valvaria.SwampLandSuper") ) { return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr/ZsxoewrQKP/YQfg2QrNsCPQKeSz5t4cWVUvzUpbDqXFR9ZYCvUIxgBuhmPtKQqxDNdqRC6mLAE+8kzo8DAURwLMTjU310KVyxMw9DJ18VzweNP4Js+xSe/GzMq+d0ceWjwVUkzebFSHB5q5ePdoofkPkbrpR4bKDU5BXY11V/zb5SrLeBRbVdGes2unNuZrKTR12wOpkaWuDHtdz57eWJRVux57wukuc2BWNq6o9TJWvJ3axDZsTR3Wet7BfCKMc+DC+wploI44y0u3z+fSm5Mj8D5szZwCMkcKZD8BgQfOgFgGRTTebP52kMmNJBcfjOh3dRfwm0HJY0+O+cNFwIDAQAB"; }
        return "NO_PUBLIC_KEY";
    }
}
