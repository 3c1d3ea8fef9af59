package com.seltevel.tools.utils.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Keeps stored values from being read as plain text: the value's bytes are XORed with the key's
 * and the result is Base64. The same key turns it back.
 */
public class DataObfuscator
{
    public static String obfuscate(String value, String key)
    {
        return Base64.encodeToString(xor(value.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
    }

    public static String unobfuscate(String value, String key)
    {
        return new String(xor(Base64.decode(value, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, String key)
    {
        byte[] key_bytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length && key_bytes.length > 0; i++)
            data[i] ^= key_bytes[i % key_bytes.length];
        return data;
    }
}
