/*
 * For each position, one SecureRandom per instance draws an index into the 62-character alphabet,
 * so every character is picked independently and uniformly.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import java.security.SecureRandom;

/**
 * Random strings of ASCII letters and digits, of the length given to the constructor.
 */
public class RandomStringGenerator {

    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private final SecureRandom random = new SecureRandom();
    private final int length;

    public RandomStringGenerator(int length) {
        // A length of 0 gives ""; a negative length makes generate throw, because StringBuilder
        // rejects a negative capacity.
        this.length = length;
    }

    public String generate() {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            builder.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        return builder.toString();
    }
}
